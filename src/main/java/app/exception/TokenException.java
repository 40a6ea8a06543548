package app.exception;

/**
 * Exceção lançada quando não é possível gerar um token OTP.
 */
public class TokenException extends Exception {

    /**
     * Intervalo de tempo usado na geração.
     */
    private int slot;

    /**
     * Número de dígitos.
     */
    private int digits;

    /**
     * Cria a exceção de geração de OTP.
     * @param message Mensagem descritiva.
     * @param slot    Intervalo de tempo usado na geração.
     * @param digits  Número de dígitos.
     */
    public TokenException(String message, int slot, int digits) {
        super(message);
        this.slot = slot;
        this.digits = digits;
    }

    /**
     * Returns the time slot used in the generation.
     *
     * @return The time slot.
     */
    public int getSlot() {
        return slot;
    }
}
