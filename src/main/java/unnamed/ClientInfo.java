package unnamed;

// This install's client id: the install id, made once and kept.
public final class ClientInfo {
	public static final Companion Companion = new Companion();

	public static final class Companion {
		public String getClientId() {
			return ResponseParser.getInstallId();
		}
	}
}
