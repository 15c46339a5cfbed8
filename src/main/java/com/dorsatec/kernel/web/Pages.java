package com.dorsatec.kernel.web;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.UserAgent;
import com.dorsatec.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes the configuration parameters for several web pages used in the engine.
 * 
 */
@Service
public class Pages {

	private static Logger log = LoggerFactory.getLogger(Pages.class);

	/**
	 * Property holding the URL of the page serving as the application entry point.
	 */
	@Property("web.main.page")
	private String mainPage = "/web/webapps/main.html";
	/**
	 * Property holding the URL of the login page.
	 */
	@Property("web.login.page")
	private String loginPage = "/web/webapps/login.html";
	/**
	 * Property holding the URL of the root page.
	 */
	@Property("web.root.page")
	private String rootPage = "/web/EgisUI/login.html";

	/**
	 * Static page contents keyed by page path. The map is concurrent because setStaticPage may run
	 * while requests read it.
	 */
	private Map<String, String> content = new ConcurrentHashMap<>();

	/**
	 * Maps a page path plus a ".mobile" or ".tablet" suffix to the page served to mobile clients.
	 */
	private Map<String, String> mappings = new ConcurrentHashMap<>();
	
	/**
	 * Loads all static page contents from the config and registers the mobile page mappings
	 */
	@Start
	public void start() {
		// Every system property selected by the web.static. prefix is registered as static page
		// content.
		Map<String, String> map = Utils.subMap("web.static.", System.getProperties());
		for (String path : map.keySet()) {
			String staticContent = map.get(path);
			log.info("Registering static content {}", path);

			content.put(path, staticContent);
		}
		
		mappings.put("/web/webapps/sign.html.phone", "/web/webapps/sign.phone.html");
		mappings.put("/web/webapps/sign.html.tablet", "/web/webapps/sign.tablet.html");
		// Keys come from the getters, which return the configured path when no mobile request is
		// bound. Paths set later through the setters are not remapped.
		mappings.put(getLoginPage() + ".mobile", "/web/EgisUI/login.html");
		mappings.put(getMainPage() + ".mobile", "/web/portal");
	}

	/**
	 * Gets the contents of a static page
	 */
	public String getStaticPage(String page) {
		return content.get(page);
	}

	/**
	 * Sets the contents of a static page.
	 * 
	 * @param page
	 *            path of the page
	 * @param contents
	 *            the page contents
	 */
	public void setStaticPage(String page, String contents) {
		content.put(page, contents);
		log.debug("Registering static content {}", page);
	}

	private void setIfEmpty(String prop, String value) {
		if (Utils.isEmpty(System.getProperty(prop))) {
			System.setProperty(prop, value);
		}
	}

	/**
	 * The path of the page that bootstraps the application, or its mobile version when applicable.
	 * 
	 * @return the path of the main html page
	 */
	public String getMainPage() {
		return geMobileVersionIfApplicable(mainPage);
	}

	/**
	 * Sets the path of the page that bootstraps the application.
	 * 
	 * @param mainPage
	 *            the path of the main page
	 */
	public void setMainPage(String mainPage) {
		this.mainPage = mainPage;
	}

	/**
	 * The login page path, or its mobile version when applicable.
	 */
	public String getLoginPage() {
		return geMobileVersionIfApplicable(loginPage);
	}

	/**
	 * Sets the login page path.
	 * 
	 * @param loginPage
	 */
	public void setLoginPage(String loginPage) {
		this.loginPage = loginPage;
	}

	/**
	 * The path of the root page.
	 */
	public String getRootPage() {
		return rootPage;
	}

	/**
	 * Sets the root page path.
	 * 
	 * @param rootPage
	 */
	public void setRootPage(String rootPage) {
		this.rootPage = rootPage;
	}
	
	/**
	 * Returns the mapped mobile (or tablet, for sign pages) version of the url for mobile
	 * clients, otherwise the url itself.
	 */
	public String geMobileVersionIfApplicable(String url) {
		// Outside a request no HttpServletRequest is bound, so the url is returned unchanged.
		HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
		if (req != null && UserAgent.isMobile(req)) {
			// The ".mobile" entry takes precedence. Sign pages fall back to their ".tablet" entry,
			// and any other url is returned as is.
			if (mappings.get(url + ".mobile") != null)
				return mappings.get(url + ".mobile");
			else {
				if (url.contains("sign.html") && mappings.get(url + ".tablet") != null)
					return mappings.get(url + ".tablet");
				else
					return url;
			}
		} else {
			return url;
		}
	}

}
