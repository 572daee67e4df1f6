package com.dorsatec.capture;

import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Service;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * &lt;config&gt; naming the server the client reached and the addresses it captures through: the
 * folder structure and index definitions of this resource, the document archive upload and, when
 * enabled, the FTP server.
 */
@Service
public class CaptureConfigImpl implements CaptureConfig {

	@Property("ftp.enable")
	private boolean ftp;

	@Property("ftp.port")
	private int ftpPort = 2221;

	@Override
	public String getXml(String host, int port) {
		String url = (port == 443 ? "https://" : "http://") + host + (port == 80 || port == 443 ? "" : ":" + port);
		org.dom4j.Document xml = DocumentHelper.createDocument();
		Element config = xml.addElement("config");
		config.addElement("server").addAttribute("host", host).addAttribute("port", String.valueOf(port)).addAttribute("url", url);
		config.addElement("structure").addAttribute("url", url + "/capture/structure");
		config.addElement("indexes").addAttribute("url", url + "/capture/indexes");
		config.addElement("upload").addAttribute("url", url + "/public/documentArchive");
		if (ftp) {
			config.addElement("ftp").addAttribute("host", host).addAttribute("port", String.valueOf(ftpPort));
		}
		return xml.asXML();
	}
}
