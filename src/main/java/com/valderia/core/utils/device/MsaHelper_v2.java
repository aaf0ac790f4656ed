/*
 * Fetches the device's OAID, VAID and AAID through MdidSdkHelper and passes the OAID to an
 * AppIdsUpdater. getDeviceIds(Context) first calls loadLibrary, which sets the static
 * isArchSupport flag and loads the native library on non-x86 ABIs. It then reads a PEM certificate
 * from assets into the static cert field and runs the four-argument getDeviceIds. That method
 * returns early when isArchSupport is false, runs InitCert until it succeeds, and starts the SDK
 * with identifierListener. It also reports the certificate details and the init result code as
 * JMData events.
 */
package com.valderia.core.utils.device;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.valderia.core.func.analysis.JMData;
import com.valderia.core.utils.text.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * MSA SDK V2 集成类，本类负责提供 OAID 等标识。
 */
public class MsaHelper_v2 {
	public static final String TAG = "DemoHelper";

	/**
	 * Static and shared by all instances; set only by loadLibrary, and while false getDeviceIds
	 * does nothing.
	 */
	public static boolean isArchSupport = false;

	/**
	 * Per instance, so a new helper runs InitCert again; it is set only from InitCert's result.
	 */
	private boolean initialized = false;
	public boolean isSDKLogOn = true;

	/**
	 * Static, and overwritten by getDeviceIds(Context) with the asset content, so every instance
	 * uses the last certificate loaded.
	 */
	public static String cert = ""; // 把证书中的内容以String的形式填入此处
	private final AppIdsUpdater callbackListener;

	public interface AppIdsUpdater {
		void onIdsValid(String oaid);
	}

	public MsaHelper_v2(AppIdsUpdater callbackListener) {
		this.callbackListener = callbackListener;
	}
	
	/*
	 * 输入证书字符串，返回生效时间，失效时间
	 */
	public static String getCertInfo(final String certInfo) {
		// Never throws; returns a fixed message for blank input, the format error marker when
		// parsing fails, or the subject, the validity dates and a Valid, Expired or NotYetValid
		// tag checked against the current time.
		if (StringUtil.isBlank(certInfo)) {
			return "certInfo is null";
		}

		final InputStream inputStream = new ByteArrayInputStream(certInfo.getBytes());

		String ret;
		final String ERROR_RET = "[Cert Format Error]";
		try {
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			final X509Certificate certificate = (X509Certificate) cf.generateCertificate(inputStream);

			final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ret = "Cert: \n"
					+ "SubjectName: " + certificate.getSubjectX500Principal().getName() + "\n"
					+ "Not Before: " + fmt.format(certificate.getNotBefore()) + "\n"
					+ "Not After: " + fmt.format(certificate.getNotAfter());
			
			try {
				// Only the two validity exceptions are caught here; any other CertificateException
				// reaches the outer catch and replaces the whole summary.
				certificate.checkValidity();
				ret += "\n[Valid]";
			} catch (CertificateExpiredException e) {
				ret += "\n[Expired]";
			} catch (CertificateNotYetValidException e) {
				ret += "\n[NotYetValid]";
			}
				
		} catch (CertificateException e) {
			ret = ERROR_RET;
		}

		return ret;
	}

	public static void loadLibrary() {
		// SystemProperties is read by reflection; any Throwable is swallowed, so if reflection
		// fails isArchSupport keeps its earlier value, and if loadLibrary fails the flag is
		// already true.
		try {
			//noinspection rawtypes
			Class sysClass = Class.forName("android.os.SystemProperties");
			//noinspection unchecked
			Method getProperty = sysClass.getMethod("get", String.class, String.class);

			String abi = (String) getProperty.invoke(sysClass, "ro.product.cpu.abi", "");
			// An ABI string without x86, for example arm64-v8a, counts as supported.
			if (!abi.contains("x86")) {
				isArchSupport = true;
				System.loadLibrary("msaoaidsec");
			} else {
				isArchSupport = false;
			}
		} catch (Throwable ignored) {
		}
	}
	
	/**
	 * Rejoins the lines with '\n', so non-empty content ends with a newline; on IOException the
	 * empty string is returned.
	 */
	public static String loadPemFromAssetFile(Context ctx, final String pemName) {
		String cert = "";
		try {
	        final InputStream in = ctx.getAssets().open(pemName);  
	        // 每行的缓存  
	        String line;  
	        // BufferedReader字符输入缓冲流  
	        final BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));  
	  
	        // StringBuilder一个字符串拼接的类  
	        final StringBuilder result = new StringBuilder(); 
			while ((line = bufReader.readLine()) != null) {
	            result.append(line);  
	            result.append('\n');
	        }
			bufReader.close();
			
			Log.e(TAG, "loadPemFromAssetFile succ:" + result);
	        cert = result.toString();  
	    } catch (IOException e) {  
	        Log.e(TAG, "loadPemFromAssetFile failed");
	    }
		return cert;
	}

	public void getDeviceIds(Context cxt) {
		loadLibrary();
		// The asset name is the package name plus .cert.pem, for example com.example.app.cert.pem;
		// InitCert reads this static field next.
		cert = loadPemFromAssetFile(cxt, cxt.getPackageName() + ".cert.pem");
		getDeviceIds(cxt, true, true, true);
	}

	/**
	 * 获取设备 OAID
	 * @param cxt 上下文
	 */
	public void getDeviceIds(Context cxt, boolean initOaid, boolean initVaid, boolean initAaid) {
		if (!isArchSupport) {
			return; // x86设备不支持
		}

		if (!initialized) {
			// This event sits inside the !initialized branch, so it is sent on every call until
			// InitCert succeeds.
			JMData.onEvent("oaid_cert_status", new HashMap() {{
				put("info", getCertInfo(cert)); //监测证书合法性
			}});

			try {
				initialized = MdidSdkHelper.InitCert(cxt, cert);
			} catch (Error e) {
				e.printStackTrace();
			}

			if (!initialized) {
				Log.w(TAG, "getDeviceIds: cert init failed");
			}
		}

		try {
			MdidSdkHelper.setGlobalTimeout(5000L);
		} catch (Error e) {
			e.printStackTrace();
		}

		// Stays 0 if InitSdk throws an Error, which falls to the unknown-code branch and reports
		// unKnow.
		int errCode=0;
		try {
			errCode = MdidSdkHelper.InitSdk(cxt, isSDKLogOn,initOaid, initVaid, initAaid, identifierListener);
		} catch (Error e) {
			e.printStackTrace();
		}
		IdSupplier idSupplier = new IdSupplierImpl();
		String errMsg;
		// Each failure code named in the logs hands a fresh IdSupplierImpl straight to
		// identifierListener, so the callback path runs here; the delay, OK and unknown codes do
		// not call it.
		if (errCode == 1008616) {
			Log.w(TAG, "cert not init or check not pass");
			identifierListener.onSupport(idSupplier);
			errMsg = "INIT_ERROR_CERT_ERROR";
		} else if (errCode == 1008612) {
			Log.w(TAG, "device not supported");
			identifierListener.onSupport(idSupplier);
			errMsg = "INIT_ERROR_DEVICE_NOSUPPORT";
		} else if (errCode == 1008613) {
			Log.w(TAG, "failed to load config file");
			identifierListener.onSupport(idSupplier);
			errMsg = "INIT_ERROR_LOAD_CONFIGFILE";
		} else if(errCode == 1008611) {
			Log.w(TAG, "manufacturer not supported");
			identifierListener.onSupport(idSupplier);
			errMsg = "INIT_ERROR_MANUFACTURER_NOSUPPORT";
		} else if(errCode == 1008615) {
			Log.w(TAG, "sdk call error");
			identifierListener.onSupport(idSupplier);
			errMsg = "INIT_ERROR_SDK_CALL_ERROR";
		} else if(errCode == 1008614) {
			Log.i(TAG, "result delay (async)");
			errMsg = "INIT_INFO_RESULT_DELAY";
		} else if(errCode == 1008610) {
			Log.i(TAG,"result ok (sync)");
			errMsg = "INIT_INFO_RESULT_OK";
		} else {
			Log.w(TAG,"getDeviceIds: unknown code: " + errCode);
			errMsg = "unKnow";
		}
		final int code = errCode;
		final String msg = errMsg;
		// The event carries the raw code and the matching label, so the analysis side gets both
		// values.
		JMData.onEvent("oaid_get_status", new HashMap() {{
			put("code", code);
			put("msg", msg);
		}});
	}

	/**
	 * Passed to InitSdk and also called directly for failure codes; the support and limit flags
	 * are only logged.
	 */
	private IIdentifierListener identifierListener = new IIdentifierListener() {
		@Override
		public void onSupport(IdSupplier idSupplier) {
			if (null == idSupplier) {
				Log.w(TAG, "onSupport: supplier is null");
				return;
			}

			if (null == callbackListener) {
				Log.w(TAG, "onSupport: callbackListener is null");
				return;
			}

			final boolean support = idSupplier.isSupported();
			final boolean limted = idSupplier.isLimited();
			String oaid = idSupplier.getOAID();
			String vaid = idSupplier.getVAID();
			String aaid = idSupplier.getAAID();

	        final String idstext = "support: " + (support ? "true" : "false") + "\n"
	            				 + "limit: "   + (limted ? "true" : "false") + "\n" 
	            				 + "OAID: "    + oaid  + "\n"
	            				 + "VAID: "    + vaid  + "\n"
	            			     + "AAID: "    + aaid  + "\n"; 

	        Log.d(TAG, "onSupport: ids: \n" + idstext);

			// The OAID is forwarded as returned, even when the supplier reports unsupported or
			// limited.
			callbackListener.onIdsValid(oaid);
		}
	};
}
