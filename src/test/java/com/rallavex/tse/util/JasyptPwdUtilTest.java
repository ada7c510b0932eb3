package com.rallavex.tse.util;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JasyptPwdUtilTest {

    @Test
    void encryptsWithRandomSaltAndDecryptsOnlyWithTheSamePassword() {
        String first = JasyptPwdUtil.encryptText("pass-h5", "postgres");
        String second = JasyptPwdUtil.encryptText("pass-h5", "postgres");
        assertNotEquals("postgres", first);
        assertNotEquals(first, second);
        assertEquals("postgres", JasyptPwdUtil.decryptText("pass-h5", first));
        assertEquals("postgres", JasyptPwdUtil.decryptText("pass-h5", second));
        assertThrows(EncryptionOperationNotPossibleException.class, () -> JasyptPwdUtil.decryptText("other", first));
    }
}
