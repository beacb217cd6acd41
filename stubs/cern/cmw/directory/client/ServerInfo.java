package cern.cmw.directory.client;

/**
 * Stands in for the directory server client.
 * A server as the directory knows it. The name is null for a server the directory does not know,
 * the endpoint (IOR) is null for a known server that is not bound.
 */
public class ServerInfo {

	public enum Domain {
		RDA
	}

	private final String serverName;
	private final String endpoint;
	private final Domain domain;

	ServerInfo(String serverName, String endpoint, Domain domain) {
		this.serverName = serverName;
		this.endpoint = endpoint;
		this.domain = domain;
	}

	public static ServerInfo createRDA(String serverName, String endpoint) {
		return new ServerInfo(serverName, endpoint, Domain.RDA);
	}

	public String getServerName() {
		return serverName;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public Domain getDomain() {
		return domain;
	}

}
