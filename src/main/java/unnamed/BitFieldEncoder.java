/*
 * Writes a fixed value as a bit field of the given width through BitWriter.writeBits, and prints
 * it as zero-padded binary.
 */
package unnamed;

final class BitFieldEncoder extends EncodingStep {
  private final short value;
  private final short width;

  BitFieldEncoder(EncodingStep parent, int value, int width) {
    super(parent);
    this.value = (short) value;
    this.width = (short) width;
  }

  @Override
  void encode(BitWriter encoder, byte[] bytes) {
    encoder.writeBits(value, width);
  }

  @Override
  public String toString() {
    // Masking to the low width bits and setting a sentinel bit at position width keeps the leading
    // zeros, and substring drops the sentinel: value 5 with width 4 gives 10101, printed as
    // <0101>.
    int bits = value & ((1 << width) - 1);
    bits |= 1 << width;
    return "<" + Integer.toBinaryString(bits).substring(1) + ">";
  }
}
