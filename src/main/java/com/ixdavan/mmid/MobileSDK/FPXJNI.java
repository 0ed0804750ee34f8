/*
 * Wraps a native fingerprinting library and turns audio from a file, an input stream or an
 * in-memory sample buffer into a fingerprint string. Each PCM entry point checks network state and
 * audio length. It then fills a Fingerprint_info_t with an algorithm name, rate, channel count and
 * an encoding code, and hands it to calculateFingerPrint or calculateFingerPrintFromStream. Those
 * two run the native sequence of create, add samples, get fingerprint and destroy. Failures are
 * recorded in the shared error field, which every entry point except classifyMIDStreamFromPcm
 * clears first, and are returned as the first array element with the fingerprint second.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class FPXJNI {
	static {
		try {
			System.loadLibrary("stream_core");
		} catch (UnsatisfiedLinkError ule) {
			Log.e("JNI", "WARNING: Could not load libstream_core.so");
		}
	}

	/**
	 * Holds the last failure message, which getError returns and the result arrays carry; it is
	 * shared by every call made on this instance.
	 */
	private String error;

	/**
	 * Called once from the constructor.
	 */
	public native int nativeInitialize();

	public native String nativeGetVersion();

	public native void nativeShutdown();

	public native int nativeCreateFingerprinter(
			Fingerprint_info_t fingerprint_info, BlobHolder blob);

	public native void nativeDestroyFingerprinter(byte[] blob);

	public native int nativeGetFingerprint(byte[] blob, BlobHolder bh);

	public native boolean nativeAddSamples(byte[] blob, byte[] buffer, int len);

	public native int nativeGetNoiseLevel(byte[] bArrData, int nSize, int rate,
			int nChannels);

	public native int nativeGetLoudnessLevel(byte[] bArrData, int nSize,
			int rate, int nChannels);

	FPXJNI() {
		// Native initialization runs as soon as the object is built, before any fingerprinting
		// call on this instance.
		nativeInitialize();
	}

	// calculate the encoding using the per channel int size.
	private int getEncodingFromPcm(int nChannels, int bytesPerSample) {
		int ret = 0;
		// Divides total bytes per sample by the channel count and maps the per-channel width to an
		// encoding code: 2 bytes gives 1, 1 byte gives 2, anything else gives 0. Example: stereo
		// with 4 bytes per sample gives 2 per channel, so 1. A channel count of zero throws
		// ArithmeticException.
		int bytesPerChannelPcm = bytesPerSample / nChannels;
		switch (bytesPerChannelPcm) {
		case 2:
			ret = 1;
			break;
		case 1:
			ret = 2;
			break;
		default:
			ret = 0;
			break;
		}

		return ret;
	}

	String[] fingerprintMIDFileFromFile(File srcFile, FPXCallback fpxCallback,
			GNConfig config) {
		error = null;
		// Decoding and fingerprinting of the file are left entirely to DECODERJNI; this method
		// only turns its outcome into messages.
		DECODERJNI decoder = new DECODERJNI();

		fpxCallback.fpxDebugMsg("\n<<<<<Decoding " + srcFile.getName() + ">>>>>");
		// Failure results here have three elements, the error and then two nulls, while success
		// has two.
		if (!srcFile.exists()) {
			error = "Could not find " + srcFile.getName();
			fpxCallback.fpxDebugMsg(error);
			return new String[] { getError(), null, null };
		} else if (!decoder.setSource(srcFile.getAbsolutePath())) {
			error = "Unsupported file format. Please check the file.";
			fpxCallback.fpxDebugMsg(error);
			return new String[] { getError(), null, null };
		} else {
			String fpx = decoder.getFingerprint();
			if (fpx != null) {
				String results[] = new String[] { getError(), fpx };
				GNAssert.Assert(results != null, "results is null");
				
				return results;
			} else {
				// Decoder error code -10 is reported as too little audio; any other code is
				// included in the message.
				if (decoder.getErrorCode()==-10) {
					error = "Not enough audio in input stream.";
				} else {
					error = "Cannot generate fingerprint. error:" +  decoder.getErrorCode();
				}
			
				fpxCallback.fpxDebugMsg(error);
				return new String[] { getError(), null, null };
			}		
		}
	}
	
	String[] fingerprintMIDFileFromPcm(InputStream is, int rate, int nChannels,
			int bytesPerSample, FPXCallback fpxCallback, GNConfig config) {
		error = null;

		// The network check comes before any read, so with no connection the stream is left
		// untouched.
		if (!config.isNetworkConnected()) {
			error = "Unable to initiate PCM fingerprint.  This device is not connected to the Internet";
			fpxCallback.fpxDebugMsg(error);
			String[] results = { getError(), null };
			return results;
		} else {
			fpxCallback.fpxDebugMsg("\n<<<<<Fingerprinting pcm file>>>>>");
			String fpx = null;
			// A null stream skips fingerprinting and returns a null fingerprint with a null error.
			if (is != null) {
				Fingerprint_info_t fp_info = new Fingerprint_info_t();
				fp_info.alg_name = "GNFPALG_7";
				fp_info.alg_version = "1.1";
				fp_info.sample_rate = rate;
				fp_info.channels = nChannels;
				fp_info.encoding = getEncodingFromPcm(nChannels, bytesPerSample);

				fpx = calculateFingerPrintFromStream(is, fpxCallback, config,
						fp_info);
			}

			return new String[] { getError(), fpx };
		}
	}

	/**
	 * PCM to fpX with advanced algorithm parameters
	 */
	String[] fingerprintMIDFileFromPcm(GNSampleBuffer sampleBuffer,
			FPXCallback fpxCallback, GNConfig config) {
		error = null;
		if (!config.isNetworkConnected()) {
			error = "Unable to initiate PCM fingerprint.  This device is not connected to the Internet";
			fpxCallback.fpxDebugMsg(error);
			String[] results = { getError(), null };
			return results;
		} else {
			fpxCallback.fpxDebugMsg("Reading pcm stream");
			byte[] samples = sampleBuffer.samples;
			int bytesPerSample = sampleBuffer.getBytesPerSample();
			int sampleRate = sampleBuffer.getSampleRate();
			int numChannels = sampleBuffer.getNumChannels();
			// make sure there are at least 20 seconds of audio
			double requiredSeconds = 20;
			// The byte threshold is seconds times rate times bytesPerSample. Example: 44100 Hz at
			// 2 bytes per sample needs 20 * 44100 * 2 = 1,764,000 bytes.
			int requiredBytes = (int) (requiredSeconds * sampleRate * bytesPerSample);
			if (samples.length < requiredBytes) {
				error = "Not enough audio in input stream.  Need at least "
						+ requiredBytes + " bytes of pcm samples, got "
						+ samples.length + " bytes";
				fpxCallback.fpxDebugMsg(error);

				String[] results = { getError(), null };
				return results;
			} else {
				String fpx = null;
				if (samples != null) {
					Fingerprint_info_t fp_info = new Fingerprint_info_t();
					fp_info.alg_name = "GNFPALG_7";
					fp_info.alg_version = "1.1";
					fp_info.sample_rate = sampleRate;
					fp_info.channels = numChannels;
					fp_info.encoding = getEncodingFromPcm(numChannels,
							bytesPerSample);
					fpx = calculateFingerPrint(samples, fpxCallback, config,
							fp_info);
				}
				
				return new String[] { getError(), fpx };
			}
		}
	}

	/**
	 * MobileID to fpX with advanced algorithm parameters
	 */
	String[] fingerprintMIDStreamFromPcm(GNSampleBuffer sampleBuffer,
			FPXCallback fpxCallback, GNConfig config) {
		error = null;
		if (!config.isNetworkConnected()) {
			error = "Unable to initiate PCM fingerprint.  This device is not connected to the Internet";
			fpxCallback.fpxDebugMsg(error);
			String[] results = { getError(), null };
			return results;
		} else {
			fpxCallback.fpxDebugMsg("\n<<<<<Fingerprinting pcm stream>>>>>");

			byte[] samples = sampleBuffer.samples;
			int bytesPerSample = sampleBuffer.getBytesPerSample();
			int sampleRate = sampleBuffer.getSampleRate();
			int numChannels = sampleBuffer.getNumChannels();

			// make sure there are at least 6.5 seconds of audio
			double requiredSeconds = 6.5;
			// Same formula with a 6.5 second minimum: 44100 Hz at 2 bytes per sample needs 573,300
			// bytes, with any fraction dropped by the int cast.
			int requiredBytes = (int) (requiredSeconds * sampleRate * bytesPerSample);
			if (samples.length < requiredBytes) {
				error = "Not enough audio in input stream.  Need at least "
						+ requiredBytes + " bytes of pcm samples, got "
						+ samples.length + " bytes";
				fpxCallback.fpxDebugMsg(error);

				String[] results = { getError(), null };
				return results;
			} else {

				Fingerprint_info_t fp_info = new Fingerprint_info_t();
				// This path uses a different algorithm name from the 20 second buffer path; both
				// use version 1.1.
				fp_info.alg_name = "GNFPALG_1";
				fp_info.alg_version = "1.1";
				fp_info.channels = numChannels;
				fp_info.encoding = getEncodingFromPcm(numChannels,
						bytesPerSample);
				fp_info.sample_rate = sampleRate;

				String fpx = null;
				if (samples != null)
					fpx = calculateFingerPrint(samples, fpxCallback, config,
							fp_info);

				return new String[] { getError(), fpx };
			}
		}
	}

	/**
	 * Classifies the samples by their silence and noise levels.
	 */
	String[] classifyMIDStreamFromPcm(GNSampleBuffer sampleBuffer,
			FPXCallback fpxCallback, GNConfig config) {
		byte[] samples = sampleBuffer.samples;

		// Native code computes noise and loudness over the whole buffer before either threshold is
		// tested.
		int nNoiseLevel = nativeGetNoiseLevel(samples, samples.length,
				sampleBuffer.sampleRate, sampleBuffer.numChannels);
		int nLoudnessLevel = nativeGetLoudnessLevel(samples, samples.length,
				sampleBuffer.sampleRate, sampleBuffer.numChannels);
		int nSilenceLevel = 0;
		// Silence is loudness inverted on a 0 to 999 scale. Example: loudness 30 gives silence
		// 969, which is above the 950 limit. Any loudness over 999 gives silence 0.
		if (nLoudnessLevel > 999) {
			nSilenceLevel = 0;
		} else {
			nSilenceLevel = 999 - nLoudnessLevel;
		}

		// Each check can be turned off by its config flag. Silence is tested first, so a buffer
		// that is both silent and noisy reports silence.
		if (!config.getBooleanProperty("silenceDetectionOverridden")
				&& nSilenceLevel > 950) {
			Log.e("Detected Silence", Integer.toString(nSilenceLevel));

			return new String[] { "It is too silent.", null };
		}

		if (!config.getBooleanProperty("noiseDetectionOverridden")
				&& nNoiseLevel > 90) {
			Log.e("Detected Noise", Integer.toString(nNoiseLevel));

			return new String[] { "It is too noisy.", null };
		}

		// On success the error slot is null and the second slot holds a small XML classifier
		// document with both levels.
		String classStr = "<CLASSIFIER VERSION=\"1.0\">\n";
		classStr += "\t<CLASSIFICATION TYPE=\"Silence\" APPLY=\"True\">"
				+ Integer.toString(nSilenceLevel) + "</CLASSIFICATION>\n";
		classStr += "\t<CLASSIFICATION TYPE=\"Noise\" APPLY=\"True\">"
				+ Integer.toString(nNoiseLevel) + "</CLASSIFICATION>\n";
		classStr += "  </CLASSIFIER>\n  ";

		return new String[] { null, classStr };
	}

	/**
	 * Reads the stream in 4096 byte chunks and feeds each chunk to the native fingerprinter until
	 * it reports it has enough audio, so the stream may be left partly unread.
	 */
	private String calculateFingerPrintFromStream(InputStream is,
			FPXCallback fpxCallback, GNConfig config, Fingerprint_info_t fp_info) {
		long startTime = System.currentTimeMillis();

		fpxCallback.fpxDebugMsg(nativeGetVersion());
		BlobHolder blobHolder = new BlobHolder();
		int nResult = nativeCreateFingerprinter(fp_info, blobHolder);
		if (nResult != 0) {
			error = "An error occurred while creating"
					+ " the native fingerprinter. Please check the audio format.";
			fpxCallback.fpxDebugMsg(error);
			return null;
		} else {

			boolean nativeDone = false;
			byte[] tmpBuf = new byte[4096];
			try {
				// feed samples until the fingerprinter has enough audio
				int nRead = 0;
				while ((nRead = is.read(tmpBuf, 0, tmpBuf.length)) > 0) {
					nativeDone = nativeAddSamples(blobHolder.blob, tmpBuf, nRead);
					if (nativeDone) {
						break;
					}
				}
			} catch (IOException ioe) {
				// a read error ends the input; the check below reports it
			}
			// Reaching end of stream, or an IOException, before the native side signals completion
			// is reported as too little audio.
			if (!nativeDone) {
				nativeDestroyFingerprinter(blobHolder.blob);
				error = "Not enough audio in input stream.";
				fpxCallback.fpxDebugMsg(error);
				return null;
			} else {

				BlobHolder bh = new BlobHolder();
				// The fingerprint comes back through a second holder. The handle in blobHolder is
				// destroyed on every branch after a successful create.
				nResult = nativeGetFingerprint(blobHolder.blob, bh);
				if (nResult != 0) {
					nativeDestroyFingerprinter(blobHolder.blob);
					error = "An error occurred while getting the fingerprint from the native fpx.";
					fpxCallback.fpxDebugMsg(error);
					return null;
				} else {

					// The bytes are decoded with the platform default charset.
					String fpx = new String(bh.blob);
					fpxCallback.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING,
							"Fingerprinting Complete", 100);

					long endTime = System.currentTimeMillis();
					fpxCallback.fpxDebugMsg("Fingerprint Time: " + (endTime - startTime));
					nativeDestroyFingerprinter(blobHolder.blob);
					return fpx;
				}
			}
		}
	}

	/**
	 * Runs the same native sequence as the stream version but passes the whole buffer in one
	 * nativeAddSamples call. A false return therefore means the buffer did not complete a
	 * fingerprint, and it is reported as an add failure.
	 */
	private String calculateFingerPrint(byte[] samples,
			FPXCallback fpxCallback, GNConfig config, Fingerprint_info_t fp_info) {
		long startTime = System.currentTimeMillis();

		fpxCallback.fpxDebugMsg(nativeGetVersion());
		BlobHolder blobHolder = new BlobHolder();
		int nResult = nativeCreateFingerprinter(fp_info, blobHolder);
		if (nResult != 0) {
			error = "An error occurred while creating"
					+ " the native fingerprinter.";
			fpxCallback.fpxDebugMsg(error);
			return null;
		} else {

			boolean nativeDone = nativeAddSamples(blobHolder.blob, samples,
					samples.length);
			if (!nativeDone) {
				nativeDestroyFingerprinter(blobHolder.blob);
				error = "An error occurred while adding samples to the native fpx.";
				fpxCallback.fpxDebugMsg(error);
				return null;
			} else {

				BlobHolder bh = new BlobHolder();
				nResult = nativeGetFingerprint(blobHolder.blob, bh);
				if (nResult != 0) {
					nativeDestroyFingerprinter(blobHolder.blob);
					error = "An error occurred while getting the fingerprint from the native fpx.";
					fpxCallback.fpxDebugMsg(error);
					return null;
				} else {

					String fpx = new String(bh.blob);
					fpxCallback.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING,
							"Fingerprinting Complete", 100);

					long endTime = System.currentTimeMillis();
					fpxCallback.fpxDebugMsg("Fingerprint Time: " + (endTime - startTime));
					nativeDestroyFingerprinter(blobHolder.blob);
					return fpx;
				}
			}
		}
	}

	public String getError() {
		return this.error;
	}
}
