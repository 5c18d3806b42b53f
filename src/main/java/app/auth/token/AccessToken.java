/*
 * A plain mutable holder for an access token, a refresh token and an expiry value, with no checks;
 * TokenStore fills it from preferences and writes it back.
 */
package app.auth.token;

public class AccessToken {
   private String accessToken;
   private String refreshToken;
   private long expiresIn;

   public String getAccessToken() {
      return this.accessToken;
   }

   public long getExpiresIn() {
      return this.expiresIn;
   }

   public String getRefreshToken() {
      return this.refreshToken;
   }

   public void setAccessToken(String accessToken) {
      this.accessToken = accessToken;
   }

   public void setExpiresIn(long expiresIn) {
      this.expiresIn = expiresIn;
   }

   public void setRefreshToken(String refreshToken) {
      this.refreshToken = refreshToken;
   }
}
