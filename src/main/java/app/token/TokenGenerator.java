/*
 * Produces a token for a slot using the logged-in profile. The current-slot path applies the
 * record's time offset and asks for 6 digits. The bits read by getPairBits(0) choose the method: 0
 * uses the base class's keyed encoding of the slot, 1 uses OtpGenerator with the secondary key's
 * HOTP key, and any other value throws TokenException with that value appended.
 */
package app.token;

import app.crypto.OtpGenerator;
import app.crypto.SecretDecoder;
import app.exception.TokenException;
import app.flags.time.TimeSlots;
import app.profile.Profile;

public class TokenGenerator extends TokenGeneratorBase {

    public TokenGenerator(Profile device) {
        super(device);
    }

    public String generateCurrentToken() throws TokenException {
        int current = TimeSlots.currentSlot(device.getRecord().getTimeOffset());
        return generateToken(current, 6);
    }

    public String generateToken(int slot, int digits) throws TokenException {
        // Throws IllegalStateException when there is no secondary key, before the slot is checked.
        requireLogin();

        int access;

        // Negative slots, which TimeSlots returns for times more than 36 s before its base
        // instant, are refused.
        if (slot < 0)
            throw new TokenException(SecretDecoder.decode(""), slot, digits);
        access = device.getRecord().getFlags().getPairBits(0);

        switch (access) {
            case 0: return encodeToken(slot, digits);
            case 1: return OtpGenerator.generateOtp(
                            device.getRecord().getSecondaryKey().getHotpKey(),
                            slot, digits,
                            false, -1);
        }
        throw new TokenException(SecretDecoder.decode("") + access, slot, digits);
    }
}
