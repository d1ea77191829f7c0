// Stand-in for the outside LZO decompressor that prirotor.a.ChunkReader calls on compressed
// chunks; it hands the work on to org.anarres.lzo:lzo-core (LZO1X, safe variant).
package com.codec.compress.core;

import java.io.IOException;
import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoConstraint;
import org.anarres.lzo.LzoDecompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.LzoTransformer;
import org.anarres.lzo.lzo_uintp;

public final class Decompressor {
  private final LzoDecompressor decompressor =
      LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, LzoConstraint.SAFETY);

  /**
   * Decompresses the whole of in into out, which must come out exactly full.
   */
  public final void decompress(byte[] in, byte[] out) throws IOException {
    lzo_uintp outLength = new lzo_uintp(out.length);
    int code = decompressor.decompress(in, 0, in.length, out, 0, outLength);
    if (code != LzoTransformer.LZO_E_OK) {
      throw new IOException("LZO decompression failed: " + decompressor.toErrorString(code));
    }
    if (outLength.value != out.length) {
      throw new IOException("LZO data gave " + outLength.value + " bytes, expected " + out.length);
    }
  }
}
