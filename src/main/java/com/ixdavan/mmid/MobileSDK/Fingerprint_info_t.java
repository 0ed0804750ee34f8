package com.ixdavan.mmid.MobileSDK;

/**
 * The algorithm and PCM format handed to the native fingerprinter. encoding is 1 for 16-bit and
 * 2 for 8-bit samples.
 */
class Fingerprint_info_t {
    String alg_name;
    String alg_version;
    int sample_rate;
    int channels;
    int encoding;
}
