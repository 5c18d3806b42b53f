package app.sync;

/**
 * All of the information required to connect to the API
 *
 */
public class ApiEndpoint extends ProductInfo {

	private final String url;
	private final String sessionToken;

	public ApiEndpoint(String url, String sessionToken) {
		// The same token goes to ProductInfo and is also kept here for getSessionToken.
		super(sessionToken);
		this.url = url;
		this.sessionToken = sessionToken;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the sessionToken
	 */
	public String getSessionToken() {
		return sessionToken;
	}

}
