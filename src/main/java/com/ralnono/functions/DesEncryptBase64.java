/*
 * Implements a JMeter function that DES-encrypts a string and returns the ciphertext as Base64
 * text. JMeter first passes the call's arguments to setParameters, which stores them in values.
 * execute then evaluates them, optionally appends "_" and a timestamp to the content, encrypts
 * with the key's UTF-8 bytes and Base64-encodes the result. getReferenceKey supplies the name
 * scripts call, and getArgumentDesc supplies the argument labels.
 */
package com.ralnono.functions;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.jmeter.engine.util.CompoundVariable;
import org.apache.jmeter.functions.AbstractFunction;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.samplers.Sampler;

/**
 * 自定义函数：用DES算法对数据进行加密
 * 函数名称：__desEncryptBase64
 * 参数说明：参见 argumentDesc
 * 使用示例：${__desEncryptBase64("待加密的字符串","密钥","${__time()}")}
 */

public class DesEncryptBase64 extends AbstractFunction {

    private static final String DES_ENCRYPT_FUNCTION_NAME = "__desEncryptBase64";

    private static final String CHAR_SET = "UTF-8";

    /**
     * Shared by all instances and filled once in the static block; its order matches the indices
     * execute reads from values.
     */
    private static List<String> argumentDesc = new LinkedList<>();

    /**
     * Holds the call's arguments as CompoundVariable objects in call order; execute reads index 0
     * (content), 1 (key) and an optional 2 (timestamp).
     */
    private Object[] values;

    static {
        argumentDesc.add("encrypted content");
        argumentDesc.add("key");
        argumentDesc.add("timestamp，when this value is not empty,the 'encrypted content' will change to 'encrypted content' + '_' + 'timestamp'");
    }


    @Override
    public List<String> getArgumentDesc() {
        return argumentDesc;
    }


    @Override
    public String execute(SampleResult sampleResult, Sampler sampler) {

        try {
            String encryptedContent = ((CompoundVariable) values[0]).execute().trim();
            String key = ((CompoundVariable) values[1]).execute().trim();
            // The suffix is added only when a third argument exists and evaluates to non-blank
            // text, so content "abc" with timestamp "123" is encrypted as "abc_123".
            if (values.length == 3 && values[2] != null) {
                String timestamp = ((CompoundVariable) values[2]).execute().trim();
                if (!timestamp.isEmpty()) {
                    encryptedContent = encryptedContent + "_" + timestamp;
                }
            }

            // Empty content yields an empty array here, so the function returns an empty string.
            byte[] result = encryptOrDecrypt(true, key.getBytes(CHAR_SET), encryptedContent.getBytes(CHAR_SET));
            byte[] resultBase64 = Base64.getEncoder().encode(result);

            return new String(resultBase64, CHAR_SET);
        } catch (Exception ex) {
            // Any failure, including fewer than two arguments or a bad key, surfaces as an
            // unchecked exception to JMeter.
            throw new RuntimeException(ex);
        }
    }

    /**
     * 密钥固定使用DES的话占用8个字节
     *
     * @param isEncrypt true：加密 false 解密
     * @param desKey    加密解密时需要的密钥
     * @param data      原文 or 待解密的内容
     * @return 加密 or 解密结果的字节
     */
    private static byte[] encryptOrDecrypt(boolean isEncrypt, byte[] desKey, byte[] data) {

        if (data != null && data.length > 0) {
            try {
                SecureRandom sr = new SecureRandom();
                // DESKeySpec uses only the first 8 key bytes and rejects keys shorter than 8
                // bytes.
                DESKeySpec dks = new DESKeySpec(desKey);
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey key = keyFactory.generateSecret(dks);
                Cipher cipher = null;
                if (isEncrypt) {
                    // In the standard provider, plain "DES" means ECB with PKCS5 padding, so 3
                    // input bytes become 8 cipher bytes and 12 Base64 characters.
                    cipher = Cipher.getInstance("DES");
                    cipher.init(Cipher.ENCRYPT_MODE, key, sr);
                } else {
                    // With NoPadding, the data length must be a multiple of 8 bytes, or doFinal
                    // throws.
                    cipher = Cipher.getInstance("DES/ECB/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, key, sr);
                }
                return cipher.doFinal(data);
            } catch (Exception e) {
                // 出错时抛出异常，保留原因
                throw new IllegalStateException(e);
            }

        }
        // 空数据时返回空结果
        return new byte[0];
    }


    @Override
    public String getReferenceKey() {
        return DES_ENCRYPT_FUNCTION_NAME;
    }


    @Override
    public void setParameters(Collection<CompoundVariable> parameters) {
        // The array keeps the order of the collection JMeter passes, which is the argument order.
        values = parameters.toArray();
    }
}
