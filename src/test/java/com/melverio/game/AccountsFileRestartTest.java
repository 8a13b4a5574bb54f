package com.melverio.game;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/**
 * The preferences are empty: the saved accounts and the current one come from the
 * external-storage files an earlier run wrote.
 */
public class AccountsFileRestartTest extends AccountsRestartTest {

	@Override
	void seed() throws Exception {
		File usys = store("usys");
		usys.getParentFile().mkdirs();
		Files.writeString(usys.toPath(), encode("ann@example.com") + "\n" + encode(ANN_PW) + "\n" + encode("Ann") + "\n");
		Files.writeString(store("ulist").toPath(), encode(LIST) + "\n");
	}

	private static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes());
	}
}
