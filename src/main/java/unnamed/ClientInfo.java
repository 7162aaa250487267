package unnamed;

import com.dorvetia.main.DorvetiaApp;

import java.util.UUID;

// This install's client id: made once, then kept in the settings.
public final class ClientInfo {
	public static final Companion Companion = new Companion();

	public static final class Companion {
		public String getClientId() {
			String id = DorvetiaApp.getSetting("client_id");
			if (StringUtils.isEmpty(id)) {
				id = UUID.randomUUID().toString();
				DorvetiaApp.setSetting("client_id", id);
			}
			return id;
		}
	}
}
