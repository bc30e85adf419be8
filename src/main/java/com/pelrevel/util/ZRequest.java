/*
 * Builds a payment request one field at a time and signs it in build(). The signature is an MD5
 * hash of the fields joined in a fixed order, followed by the private key. The key stays in the
 * builder and the request has no field for it, so serialising the request for an Intent carries
 * only the signature. Set every field before calling build(), because the signature is computed
 * once from the values at that moment.
 */
package com.pelrevel.util;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 支付请求, 经Intent交给ZixiaActivity
 */
public class ZRequest implements Serializable {

    public String gkey;
    public String skey;
    public String platfrom;
    public String order_id;
    public String uid;
    public String money;
    public String time;
    public String ext;
    public String sign;

    public static class Builder {

        /**
         * build() returns this same object, so setting a value on the builder after build()
         * changes the request that was already handed out.
         */
        private final ZRequest request = new ZRequest();
        // 签名密钥, 不发送
        private String pkey;

        public Builder platfrom(String platfrom) {
            request.platfrom = platfrom;
            return this;
        }

        public Builder uid(String uid) {
            request.uid = uid;
            return this;
        }

        public Builder gkey(String gkey) {
            request.gkey = gkey;
            return this;
        }

        public Builder skey(String skey) {
            request.skey = skey;
            return this;
        }

        public Builder order_id(String order_id) {
            request.order_id = order_id;
            return this;
        }

        public Builder ext(String ext) {
            request.ext = ext;
            return this;
        }

        public Builder money(String money) {
            request.money = money;
            return this;
        }

        public Builder pkey(String pkey) {
            this.pkey = pkey;
            return this;
        }

        public Builder time(String time) {
            request.time = time;
            return this;
        }

        /**
         * sign = md5(gkey + skey + platfrom + order_id + uid + money + time + pkey)
         */
        public ZRequest build() {
            // An unset field is joined as the text null, so it still goes into the signature
            // instead of causing a failure.
            String source = request.gkey + request.skey + request.platfrom + request.order_id
                    + request.uid + request.money + request.time + pkey;
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
                // Signum 1 reads the digest as unsigned, and %032x pads it to 32 lowercase hex
                // digits so leading zeros are kept.
                request.sign = String.format("%032x", new BigInteger(1, digest));
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide MD5, so this branch is not expected to run in
                // practice.
                throw new IllegalStateException(e);
            }
            return request;
        }
    }
}
