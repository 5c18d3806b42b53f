/*
 * Lists five sign-in providers, each with a short code and a lowercase key read through getters;
 * the _TH entries have codes and keys of their own.
 */
package app.auth.token;

public enum LoginProvider {
   GOOGLE("GL", "google"),
   LINE("LI", "line"),
   FACEBOOK("FB", "facebook"),
   GOOGLE_TH("GLT", "google_th"),
   LINE_TH("LIT", "line_th");

   String code;
   String key;

   LoginProvider(String code, String key) {
      this.code = code;
      this.key = key;
   }

   public String getCode() {
      return this.code;
   }

   public String getKey() {
      return this.key;
   }
}
