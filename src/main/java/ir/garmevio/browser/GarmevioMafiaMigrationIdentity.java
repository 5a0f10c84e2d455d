/*
 * Finds account credentials left by two legacy game package names when this app runs under one of
 * them, and records when they have been migrated. pending() reads the legacy player-prefs file
 * named after the package. complete() stores the accountId as the marker only after matching it
 * against pending().
 */
package ir.garmevio.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The migration marker lives in "garmevio_mafia_migration". Once it holds an accountId, pending()
 * always returns null.
 */
public final class GarmevioMafiaMigrationIdentity {

  public static boolean eligible(String packageName) {
    return (
      "com.playmafiaonline.werewolfgame".equals(packageName) ||
      "com.apphteam.MafiaPro".equals(packageName)
    );
  }

  public static Bundle pending(Context context) throws Exception {
    String packageName = context.getPackageName();
    if (!eligible(packageName)) return null;
    if (
      context
        .getSharedPreferences("garmevio_mafia_migration", Context.MODE_PRIVATE)
        .contains("accountId")
    ) return null;
    SharedPreferences legacy = context.getSharedPreferences(
      packageName + ".v2.playerprefs",
      Context.MODE_PRIVATE
    );
    // Missing keys read as "".
    String accountId = legacy.getString("aaa0", "");
    String accessToken = legacy.getString("aaa3", "");
    // No account id (empty or "0") together with no token means there is nothing to migrate.
    if (
      (accountId.isEmpty() || "0".equals(accountId)) &&
      accessToken.isEmpty()
    ) return null;
    // A partial set throws. For example, id "0" with token "abcdefgh" fails the id pattern. Ids
    // run from 1 to 19 digits with no leading zero, and tokens from 8 to 512 characters.
    if (
      !accountId.matches("[1-9][0-9]{0,18}") ||
      accessToken.length() < 8 ||
      accessToken.length() > 512
    ) throw new Exception("Legacy credentials incomplete");
    Bundle result = new Bundle();
    result.putString("packageName", packageName);
    result.putString("accountId", accountId);
    result.putString("accessToken", accessToken);
    return result;
  }

  public static void complete(Context context, String accountId)
    throws Exception {
    if (!eligible(context.getPackageName())) throw new Exception(
      "Not a legacy Mafia package"
    );
    SharedPreferences state = context.getSharedPreferences(
      "garmevio_mafia_migration",
      Context.MODE_PRIVATE
    );
    String existing = state.getString("accountId", null);
    // Calling again with the same id succeeds without rewriting. A different id always fails.
    if (existing != null) {
      if (!existing.equals(accountId)) throw new Exception("Migration mismatch");
      return;
    }
    Bundle legacy = pending(context);
    if (legacy == null || !legacy.getString("accountId").equals(accountId)) {
      throw new Exception("Migration mismatch");
    }
    // commit() writes synchronously, so a failed save is reported rather than lost.
    if (!state.edit().putString("accountId", accountId).commit()) {
      throw new Exception("Marker save failed");
    }
  }
}
