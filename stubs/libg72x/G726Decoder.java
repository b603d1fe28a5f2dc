/*
 * Decodes one audio stream at a time: each instance keeps its predictor coefficients, scale
 * factors and histories across decode calls, so each sample depends on every code decoded before
 * it. decode shifts each byte into an accumulator above any bits still waiting and takes codes off
 * the bottom. decodeCode turns each code into a sample from the pole and zero predictions, the
 * step size and the code's log value from the table. update then adapts that state for the next
 * code. Bits short of a whole code at the end of a call are dropped, and input still left once out
 * is full is not decoded.
 */
package libg72x;

/**
 * Replacement for the native G.726 ADPCM decoder library that com.drarano.audio.codec.G72x loads
 * (its library name is blank in the code and no served package provides it). It does the real
 * work in Java, after the public ITU-T G.726 algorithm: adaptive quantizer scale, two-pole and
 * six-zero predictor, tone and transition detection. Codes are 2 to 5 bits (16, 24, 32 or 40
 * kbit/s); mode 1..4 picks them (mode 3: 4 bits, 32 kbit/s). Codes are packed into bytes least
 * significant bits first. Output is 16-bit linear PCM.
 * G72x's native methods are bound to this class by the Robolectric shadow
 * com.drarano.audio.codec.ShadowG72x (src/test), which robolectric.properties registers.
 */
public class G726Decoder {
	private static final int[] POWER2 = {1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400,
			0x800, 0x1000, 0x2000, 0x4000};

	private static final int[] DQLN_16 = {116, 365, 365, 116};
	private static final int[] WI_16 = {-704, 14048, 14048, -704};
	private static final int[] FI_16 = {0, 0xE00, 0xE00, 0};

	private static final int[] DQLN_24 = {-2048, 135, 273, 373, 373, 273, 135, -2048};
	private static final int[] WI_24 = {-128, 960, 4384, 18624, 18624, 4384, 960, -128};
	private static final int[] FI_24 = {0, 0x200, 0x400, 0xE00, 0xE00, 0x400, 0x200, 0};

	private static final int[] DQLN_32 = {-2048, 4, 135, 213, 273, 323, 373, 425, 425, 373, 323,
			273, 213, 135, 4, -2048};
	private static final int[] WI_32 = {-12, 18, 41, 64, 112, 198, 355, 1122, 1122, 355, 198, 112,
			64, 41, 18, -12};
	private static final int[] FI_32 = {0, 0, 0, 0x200, 0x200, 0x200, 0x600, 0xE00, 0xE00, 0x600,
			0x200, 0x200, 0x200, 0, 0, 0};

	private static final int[] DQLN_40 = {-2048, -66, 28, 104, 169, 224, 274, 318, 358, 395, 429,
			459, 488, 514, 539, 566, 566, 539, 514, 488, 459, 429, 395, 358, 318, 274, 224, 169, 104,
			28, -66, -2048};
	private static final int[] WI_40 = {448, 448, 768, 1248, 1280, 1312, 1856, 3200, 4512, 5728,
			7008, 8960, 11456, 14080, 16928, 22272, 22272, 16928, 14080, 11456, 8960, 7008, 5728,
			4512, 3200, 1856, 1312, 1280, 1248, 768, 448, 448};
	private static final int[] FI_40 = {0, 0, 0, 0, 0, 0x200, 0x200, 0x200, 0x200, 0x200, 0x400,
			0x600, 0x800, 0xA00, 0xC00, 0xC00, 0xC00, 0xC00, 0xA00, 0x800, 0x600, 0x400, 0x200,
			0x200, 0x200, 0x200, 0x200, 0, 0, 0, 0, 0};

	private final int bits;
	private final int[] dqln;
	private final int[] wi;
	private final int[] fi;

	// decoder state
	private int yl = 34816;
	private short yu = 544;
	private short dms = 0;
	private short dml = 0;
	private short ap = 0;
	private final short[] a = new short[2];
	private final short[] b = new short[6];
	private final short[] pk = new short[2];
	private final short[] dq = {32, 32, 32, 32, 32, 32};
	private final short[] sr = {32, 32};
	private int td = 0;

	/**
	 * mode 1..4: 2, 3, 4 or 5 bits a code.
	 */
	public G726Decoder(int mode) {
		if (mode < 1 || mode > 4) {
			throw new IllegalArgumentException("G.726 mode " + mode);
		}
		bits = mode + 1;
		switch (bits) {
			case 2: dqln = DQLN_16; wi = WI_16; fi = FI_16; break;
			case 3: dqln = DQLN_24; wi = WI_24; fi = FI_24; break;
			case 4: dqln = DQLN_32; wi = WI_32; fi = FI_32; break;
			default: dqln = DQLN_40; wi = WI_40; fi = FI_40; break;
		}
	}

	/**
	 * Decodes size bytes of in into out; returns the number of samples written.
	 */
	public int decode(short[] out, byte[] in, int size) {
		int count = 0;
		int acc = 0;
		int accBits = 0;
		int mask = (1 << bits) - 1;
		for (int i = 0; i < size && i < in.length; i++) {
			acc |= (in[i] & 0xFF) << accBits;
			accBits += 8;
			while (accBits >= bits && count < out.length) {
				out[count++] = (short) decodeCode(acc & mask);
				acc >>>= bits;
				accBits -= bits;
			}
		}
		return count;
	}

	private int decodeCode(int code) {
		int sezi = predictorZero();
		int sez = sezi >> 1;
		int sei = sezi + predictorPole();
		int se = sei >> 1;
		int y = stepSize();
		int signBit = 1 << (bits - 1);
		int dqv = reconstruct((code & signBit) != 0, dqln[code], y);
		int srv = (dqv < 0) ? (se - (dqv & 0x3FFF)) : se + dqv;
		int dqsez = srv - se + sez;
		int w = bits == 4 ? wi[code] << 5 : wi[code];
		update(y, w, fi[code], dqv, srv, dqsez);
		int pcm = srv << 2;
		return Math.max(-32768, Math.min(32767, pcm));
	}

	private static int quan(int val, int[] table) {
		int i;
		for (i = 0; i < table.length; i++) {
			if (val < table[i]) {
				break;
			}
		}
		return i;
	}

	private static int fmult(int an, int srn) {
		int anmag = (an > 0) ? an : ((-an) & 0x1FFF);
		int anexp = quan(anmag, POWER2) - 6;
		int anmant = (anmag == 0) ? 32 : (anexp >= 0) ? anmag >> anexp : anmag << -anexp;
		int wanexp = anexp + ((srn >> 6) & 0xF) - 13;
		int wanmant = (anmant * (srn & 077) + 0x30) >> 4;
		int retval = (wanexp >= 0) ? ((wanmant << wanexp) & 0x7FFF) : (wanmant >> -wanexp);
		return ((an ^ srn) < 0) ? -retval : retval;
	}

	private int predictorZero() {
		int sezi = fmult(b[0] >> 2, dq[0]);
		for (int i = 1; i < 6; i++) {
			sezi += fmult(b[i] >> 2, dq[i]);
		}
		return sezi;
	}

	private int predictorPole() {
		return fmult(a[1] >> 2, sr[1]) + fmult(a[0] >> 2, sr[0]);
	}

	private int stepSize() {
		if (ap >= 256) {
			return yu;
		}
		int y = yl >> 6;
		int dif = yu - y;
		int al = ap >> 2;
		if (dif > 0) {
			y += (dif * al) >> 6;
		} else if (dif < 0) {
			y += (dif * al + 0x3F) >> 6;
		}
		return y;
	}

	private static int reconstruct(boolean sign, int dqln, int y) {
		int dql = dqln + (y >> 2);
		if (dql < 0) {
			return sign ? -0x8000 : 0;
		}
		int dex = (dql >> 7) & 15;
		int dqt = 128 + (dql & 127);
		int value = (dqt << 7) >> (14 - dex);
		return sign ? (value - 0x8000) : value;
	}

	private void update(int y, int wiValue, int fiValue, int dqv, int srv, int dqsez) {
		int pk0 = (dqsez < 0) ? 1 : 0;
		int mag = dqv & 0x7FFF;

		// transition detector
		int ylint = yl >> 15;
		int ylfrac = (yl >> 10) & 0x1F;
		int thr1 = (32 + ylfrac) << ylint;
		int thr2 = (ylint > 9) ? 31 << 10 : thr1;
		int dqthr = (thr2 + (thr2 >> 1)) >> 1;
		int tr = (td == 0 || mag <= dqthr) ? 0 : 1;

		// quantizer scale factor adaptation
		int yuNew = y + ((wiValue - y) >> 5);
		if (yuNew < 544) {
			yuNew = 544;
		} else if (yuNew > 5120) {
			yuNew = 5120;
		}
		yu = (short) yuNew;
		yl += yuNew + ((-yl) >> 6);

		int a2p = 0;
		if (tr == 1) {
			a[0] = 0;
			a[1] = 0;
			for (int i = 0; i < 6; i++) {
				b[i] = 0;
			}
		} else {
			int pks1 = pk0 ^ pk[0];
			a2p = a[1] - (a[1] >> 7);
			if (dqsez != 0) {
				int fa1 = (pks1 != 0) ? a[0] : -a[0];
				if (fa1 < -8191) {
					a2p -= 0x100;
				} else if (fa1 > 8191) {
					a2p += 0xFF;
				} else {
					a2p += fa1 >> 5;
				}
				if ((pk0 ^ pk[1]) != 0) {
					if (a2p <= -12160) {
						a2p = -12288;
					} else if (a2p >= 12416) {
						a2p = 12288;
					} else {
						a2p -= 0x80;
					}
				} else if (a2p <= -12416) {
					a2p = -12288;
				} else if (a2p >= 12160) {
					a2p = 12288;
				} else {
					a2p += 0x80;
				}
			}
			a[1] = (short) a2p;

			int a1 = a[0] - (a[0] >> 8);
			if (dqsez != 0) {
				a1 += (pks1 == 0) ? 192 : -192;
			}
			int a1ul = 15360 - a2p;
			if (a1 < -a1ul) {
				a1 = -a1ul;
			} else if (a1 > a1ul) {
				a1 = a1ul;
			}
			a[0] = (short) a1;

			for (int i = 0; i < 6; i++) {
				int bi = b[i];
				bi -= (bits == 5) ? bi >> 9 : bi >> 8;
				if ((dqv & 0x7FFF) != 0) {
					bi += ((dqv ^ dq[i]) >= 0) ? 128 : -128;
				}
				b[i] = (short) bi;
			}
		}

		for (int i = 5; i > 0; i--) {
			dq[i] = dq[i - 1];
		}
		if (mag == 0) {
			dq[0] = (short) ((dqv >= 0) ? 0x20 : 0xFC20);
		} else {
			int exp = quan(mag, POWER2);
			dq[0] = (short) ((dqv >= 0) ? (exp << 6) + ((mag << 6) >> exp)
					: (exp << 6) + ((mag << 6) >> exp) - 0x400);
		}

		sr[1] = sr[0];
		if (srv == 0) {
			sr[0] = 0x20;
		} else if (srv > 0) {
			int exp = quan(srv, POWER2);
			sr[0] = (short) ((exp << 6) + ((srv << 6) >> exp));
		} else if (srv > -32768) {
			int m = -srv;
			int exp = quan(m, POWER2);
			sr[0] = (short) ((exp << 6) + ((m << 6) >> exp) - 0x400);
		} else {
			sr[0] = (short) 0xFC20;
		}

		pk[1] = pk[0];
		pk[0] = (short) pk0;

		if (tr == 1) {
			td = 0;
		} else {
			td = (a2p < -11776) ? 1 : 0;
		}

		dms = (short) (dms + ((fiValue - dms) >> 5));
		dml = (short) (dml + (((fiValue << 2) - dml) >> 7));
		if (tr == 1) {
			ap = 256;
		} else if (y < 1536) {
			ap = (short) (ap + ((0x200 - ap) >> 4));
		} else if (td == 1) {
			ap = (short) (ap + ((0x200 - ap) >> 4));
		} else if (Math.abs((dms << 2) - dml) >= (dml >> 3)) {
			ap = (short) (ap + ((0x200 - ap) >> 4));
		} else {
			ap = (short) (ap + ((-ap) >> 4));
		}
	}
}
