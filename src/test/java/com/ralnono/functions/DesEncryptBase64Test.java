/*
 * Exercises the DES-then-Base64 function as JMeter would: call wraps each argument in a
 * CompoundVariable, sets the parameters and executes, then decrypt reverses the output with the
 * same key so the tests compare plaintext. One test covers the timestamp suffix and the empty
 * cases; the other covers an undersized key.
 */
package com.ralnono.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.jmeter.engine.util.CompoundVariable;
import org.junit.Test;

public class DesEncryptBase64Test {

    /**
     * Shared by call and decrypt; DESKeySpec needs at least 8 bytes.
     */
    private static final String KEY = "12345678";

    /** 按 JMeter 的方式调用函数：每个参数一个 CompoundVariable */
    private static String call(String... args) {
        List<CompoundVariable> parameters = new ArrayList<>();
        for (String arg : args) {
            parameters.add(new CompoundVariable(arg));
        }
        DesEncryptBase64 function = new DesEncryptBase64();
        function.setParameters(parameters);
        return function.execute(null, null);
    }

    private static String decrypt(String base64) throws Exception {
        // Plain "DES" uses the provider's default mode and padding, which must match the
        // function's for the round trip to succeed.
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    @Test
    public void encryptsContentWithTimestampOrAlone() throws Exception {
        assertEquals("待加密的字符串_1700000000000", decrypt(call("待加密的字符串", KEY, "1700000000000")));
        // An empty or absent timestamp yields the bare content with no "_" suffix.
        assertEquals("hello", decrypt(call("hello", KEY, "")));
        assertEquals("hello", decrypt(call("hello", KEY)));
        // Empty content comes back as an empty string rather than ciphertext.
        assertEquals("", call("", KEY));
    }

    @Test
    public void shortKeyFailsWithItsCause() {
        try {
            call("hello", "1234567", "");
            fail("expected RuntimeException for a key under 8 bytes");
        } catch (RuntimeException expected) {
            // 密钥不足 8 字节：异常链中保留 InvalidKeyException
            assertTrue(expected.getCause().getCause() instanceof InvalidKeyException);
        }
    }
}
