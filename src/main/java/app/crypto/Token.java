package app.crypto;

public class Token {

  private String prefix;
  private String suffix;

  /**
   * Token is a two-part string (prefix and suffix)
   * separated (in the constructors) at the 6th character (position on string).
   * If the token is not valid (non 8 character string), an exception is thrown.
   * The token (prefix & suffix) is checked with {@link Authenticator#verify(Token)}.
   */
  public Token(String token) {
    if (!Token.isValid(token)) {
      throw new IndexOutOfBoundsException("Tamanho inv\ufffdlido");
    }
      this.prefix = token.substring(0, 6);
    this.suffix = token.substring(6);
  }

  /**
   * Checks whether the token is of the expected format.
   *
   * @param token to be checked
   * @return boolean indication whether the token is valid.
   */
  public static boolean isValid(String token) {
    if (token == null) {
      return false;
    }
    return (token.length() == 8);
  }

  public String getPrefix() {
    return this.prefix;
  }

  public String getSuffix() {
    return this.suffix;
  }

}
