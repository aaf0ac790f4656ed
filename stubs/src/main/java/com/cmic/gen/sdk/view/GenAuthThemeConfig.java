// Stand-in for the operator sign-in service's authorization page theme (its SDK is served by no
// registry). The stand-in shows no page, so the theme holds nothing.
package com.cmic.gen.sdk.view;

public class GenAuthThemeConfig {
}
