package com;

/**
 * Marks the classes and interfaces that the SDK offers to its callers.
 */
public interface IPublic {
}
