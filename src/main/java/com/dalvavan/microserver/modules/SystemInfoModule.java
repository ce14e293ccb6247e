/*
 * Answers HTTP requests for a version report: doRequest sends GET to doGet and returns 405 for any
 * other method, doGet reads a command from the URI path, and getVersion builds the XML body. Only
 * commands beginning with "/version." are known, and any other command gives 404. The text after
 * the last dot picks the format, and only "xml" yields a body, so another format gives 500.
 */
package com.dalvavan.microserver.modules;

import android.net.Uri;
import android.os.Build;

import com.dalvavan.microserver.ARPLog;
import com.dalvavan.microserver.HttpResponse;
import com.dalvavan.microserver.MicroServer;

import dalvavan.library.audio.AudioLibraryImpl;

public class SystemInfoModule extends AbstractExtensionModuleImpl {
	private static final String LOGTAG = "MS:SystemInfoModule";

	@Override
	public HttpResponse doRequest() {
		HttpResponse response = null;

		ARPLog.d(LOGTAG, "System info module started.");

		if (this.isGetMethod()) {
			response = this.doGet();
		} else {
			ARPLog.d(LOGTAG, "Unsupport http method. (" + mRequestInfo.getMethod() + ")");
			response = this.createResponse(405, null, null);
		}

		return response;
	}

	private HttpResponse doGet() {
		HttpResponse response = null;
		Uri uri = Uri.parse(mRequestInfo.getUri());

		String path = uri.getPath();
		// The command starts at the second slash, so "/sysinfo/version.xml" gives "/version.xml".
		// A path with no second slash matches no branch, and null is returned.
		int cmdPos = path.indexOf("/", 1);
		if (cmdPos >= 0) {
			String cmd = path.substring(cmdPos);
			if (cmd.startsWith("/version.")) {
				// The format is whatever follows the last dot, so "/version.xml" gives "xml".
				byte[] body = getVersion(cmd.substring(cmd.lastIndexOf('.') + 1));
				if (body != null) {
					response = this.createResponse(200, null, body);
				} else {
					response = this.createResponse(500, null, null);
				}
			} else {
				ARPLog.e(LOGTAG, "Unsupported command. (" + cmd + ")");
				response = this.createResponse(404, null, null);
			}
		}

		return response;
	}

	private byte[] getVersion(String format) {
		byte[] ret = null;

		if (format.equals("xml")) {
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<return>");
			sb.append("<cmd>");
			sb.append("<cmdname>version</cmdname>");
			sb.append("<retcode>0</retcode>");
			sb.append("<version>");
			String msVersion = MicroServer.getInstance().getVersion();
			String msVersionArray[] = msVersion.split("\\.");
			sb.append("<major>" + (msVersionArray.length > 0 ? msVersionArray[0] : "") + "</major>");
			sb.append("<minor>" + (msVersionArray.length > 1 ? msVersionArray[1] : "") + "</minor>");
			sb.append("<revision>"
					+ (msVersionArray.length > 2 ? msVersion.replace(msVersionArray[0] + "." + msVersionArray[1] + ".", "") : "") + "</revision>");
			sb.append("</version>");
			sb.append("<device>");
			sb.append("<model>" + Build.MODEL + "</model>");
			sb.append("<os>");
			sb.append("<name>Android</name>");
			sb.append("<version>" + Build.VERSION.RELEASE + "</version>");
			sb.append("</os>");
			sb.append("</device>");
			sb.append("<libraries>");
			String alVersion = AudioLibraryImpl.getInstance(mContext).getVersion();
			String alVersionArray[] = alVersion.split("\\.");
			sb.append("<library>");
			sb.append("<name>AudioLibrary</name>");
			sb.append("<version>");
			sb.append("<major>" + (alVersionArray.length > 0 ? alVersionArray[0] : "") + "</major>");
			sb.append("<minor>" + (alVersionArray.length > 1 ? alVersionArray[1] : "") + "</minor>");
			sb.append("<revision>"
					+ (alVersionArray.length > 2 ? alVersion.replace(alVersionArray[0] + "." + alVersionArray[1] + ".", "") : "") + "</revision>");
			sb.append("</version>");
			sb.append("</library>");
			sb.append("<library>");
			// The TTSLibrary entry is always written with empty version fields.
			sb.append("<name>TTSLibrary</name>");
			sb.append("<version>");
			sb.append("<major></major>");
			sb.append("<minor></minor>");
			sb.append("<revision></revision>");
			sb.append("</version>");
			sb.append("</library>");
			sb.append("</libraries>");
			sb.append("</cmd>");
			sb.append("</return>");
			// getBytes() with no charset argument uses the platform default encoding.
			ret = sb.toString().getBytes();
		} else {
			ARPLog.e(LOGTAG, "version: Unsupported format. (" + format + ")");
		}

		return ret;
	}

}
