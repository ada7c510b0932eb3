/*
 * Encrypts and decrypts strings with Jasypt password-based encryption, using
 * PBEWITHHMACSHA512ANDAES_256 and base64 text output. encryptText and decryptText each build a
 * fresh single-slot pooled encryptor from getJasyptConfig, so the same salt argument must be
 * passed in both directions. A random salt and IV are generated on each encryption, so encrypting
 * the same text twice gives different ciphertexts, and both decrypt to that text.
 */
package com.rallavex.tse.util;

import org.jasypt.encryption.pbe.PooledPBEStringEncryptor;
import org.jasypt.encryption.pbe.config.SimpleStringPBEConfig;

public class JasyptPwdUtil {

    private static final String PBEWITHHMACSHA512ANDAES_256 = "PBEWITHHMACSHA512ANDAES_256";

    public static SimpleStringPBEConfig getJasyptConfig(String salt) {

        SimpleStringPBEConfig config = new SimpleStringPBEConfig();
        // The parameter named salt is used as the PBE password; the real salt comes from the
        // random generator configured below.
        config.setPassword(salt);
        config.setAlgorithm(PBEWITHHMACSHA512ANDAES_256);
        config.setKeyObtentionIterations("1000");//hash迭代次数
        config.setPoolSize("1");//加密池的大小
        config.setProviderName("SunJCE");
        config.setSaltGeneratorClassName("org.jasypt.salt.RandomSaltGenerator");
        config.setIvGeneratorClassName("org.jasypt.iv.RandomIvGenerator");
        config.setStringOutputType("base64");

        return config;
    }

    /**
     * 明文加密
     */
    public static String encryptText(String salt, String text) {

        // A new encryptor is built on every call, so nothing is shared or cached between calls.
        PooledPBEStringEncryptor encryptor = new PooledPBEStringEncryptor();
        SimpleStringPBEConfig config = getJasyptConfig(salt);
        encryptor.setConfig(config);
        return encryptor.encrypt(text);
    }

    /**
     * 密文解密
     */
    public static String decryptText(String salt, String text) {

        PooledPBEStringEncryptor encryptor = new PooledPBEStringEncryptor();
        SimpleStringPBEConfig config = getJasyptConfig(salt);
        encryptor.setConfig(config);
        return encryptor.decrypt(text);
    }

    /**
     * Round-trip demo: encrypts a sample value, then decrypts the result and prints both, showing
     * the pair reverse each other under one password.
     */
    public static void main(String[] args) {

        String salt = "<jasypt-password>";
        String pwd = "postgres";

        String encryptText = encryptText(salt, pwd);
        System.out.println("加密后：" + encryptText);

        String decrypt = decryptText(salt, encryptText);
        System.out.println("解密后：" + decrypt);
    }
}
