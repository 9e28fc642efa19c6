package com.cynotor.wasup.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cynotor.wasup.common.exception.WasupException;

import org.junit.jupiter.api.Test;

class GeneralCipherUtilTest {

    @Test
    void decryptReversesEncrypt() throws WasupException {
        assertEquals("pässwörd!", GeneralCipherUtil.decrypt(GeneralCipherUtil.encrypt("pässwörd!")));
    }

    @Test
    void ciphertextMatchesTheDocumentedOpensslCommand() throws WasupException {
        // echo -n 'secret' | openssl enc -aes-128-ecb -K 77617375702d6369706865722d6b6579 -base64
        assertEquals("5TP2dnyG72ThipzXME4Vgg==", GeneralCipherUtil.encrypt("secret"));
        assertEquals("secret", GeneralCipherUtil.decrypt("5TP2dnyG72ThipzXME4Vgg=="));
    }

    @Test
    void textThatIsNoCiphertextIsRefused() {
        assertThrows(WasupException.class, () -> GeneralCipherUtil.decrypt("plain password"));
    }
}
