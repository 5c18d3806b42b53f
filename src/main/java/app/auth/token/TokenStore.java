/*
 * Keeps one AccessToken in memory and mirrors it in the app's default shared preferences under
 * three keys. The constructor loads the stored values. Each setter changes the held token and then
 * writes all three fields back with a blocking commit, while clear deletes the keys and puts an
 * empty token in memory. A token found with a null access token is read from storage again on the
 * next hasToken call.
 */
package app.auth.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TokenStore {
   private final Context context;
   private AccessToken token;

   public TokenStore(Context context) {
      this.context = context;
      this.token = this.loadToken();
   }

   private SharedPreferences getPreferences() {
      return PreferenceManager.getDefaultSharedPreferences(this.context);
   }

   /**
    * Missing keys give null strings and an expiry of 0, so this never returns null and the held
    * token is never null after loading.
    */
   private AccessToken loadToken() {
      SharedPreferences preferences = this.getPreferences();
      AccessToken loaded = new AccessToken();
      loaded.setAccessToken(preferences.getString("access_token", null));
      loaded.setExpiresIn(preferences.getLong("expires_in", 0L));
      loaded.setRefreshToken(preferences.getString("refresh_token", null));
      return loaded;
   }

   private void saveToken() {
      // All three fields go into one editor, and commit blocks until the write is stored.
      synchronized(this) {
         SharedPreferences.Editor editor = this.getPreferences().edit();
         editor.putString("access_token", this.token.getAccessToken());
         editor.putString("refresh_token", this.token.getRefreshToken());
         editor.putLong("expires_in", this.token.getExpiresIn());
         editor.commit();
      }
   }

   public void clear() {
      SharedPreferences.Editor editor = this.getPreferences().edit();
      editor.remove("access_token");
      editor.remove("refresh_token");
      editor.remove("expires_in");
      editor.commit();
      // A new object replaces the held token, so a token taken earlier from getToken keeps its old
      // values.
      this.token = new AccessToken();
   }

   public AccessToken getToken() {
      return this.token;
   }

   // Reloads from preferences when no access token is held in memory.
   public boolean hasToken() {
      if(this.token == null || this.token.getAccessToken() == null) {
         this.token = this.loadToken();
      }
      return this.token.getAccessToken() != null;
   }

   public void setAccessToken(String accessToken) {
      // This changes the held object in place, so earlier getToken results see the new value, and
      // then all three fields are saved.
      this.token.setAccessToken(accessToken);
      this.saveToken();
   }

   public void setRefreshToken(String refreshToken) {
      this.token.setRefreshToken(refreshToken);
      this.saveToken();
   }

   public void setToken(AccessToken token) {
      if(token == null) {
         throw new NullPointerException("token must not be null");
      } else {
         this.token = token;
         this.saveToken();
      }
   }
}
