package com.ixdavan.mmid.MobileSDK;

/**
 * PCM samples with their format. bytesPerSample is the size of one frame across all channels.
 */
public class GNSampleBuffer {
    byte[] samples;
    int bytesPerSample;
    int numChannels;
    int sampleRate;

    public GNSampleBuffer(byte[] inSamples, int inBytesPerSample, int inNumChannels, int inSampleRate) {
        samples = inSamples;
        bytesPerSample = inBytesPerSample;
        numChannels = inNumChannels;
        sampleRate = inSampleRate;
    }

    int getBytesPerSample() {
        return bytesPerSample;
    }

    int getNumChannels() {
        return numChannels;
    }

    int getSampleRate() {
        return sampleRate;
    }
}
