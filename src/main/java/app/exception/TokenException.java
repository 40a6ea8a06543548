package app.exception;

/**
 * Exceção lançada quando não é possível gerar um token OTP.
 */
public class TokenException extends Exception {

    /**
     * Intervalo de tempo usado na geração.
     */
    private int code;

    /**
     * Número de dígitos.
     */
    private int digits;

    /**
     * Cria a exceção de geração de OTP.
     * @param message Mensagem descritiva.
     * @param code    Intervalo de tempo usado na geração.
     * @param digits  Número de dígitos.
     */
    public TokenException(String message, int code, int digits) {
        super(message);
        this.code = code;
        this.digits = digits;
    }

    /**
     * Returns the time slot used in the generation.
     *
     * @return The time slot.
     */
    public int getCode() {
        return code;
    }
}
