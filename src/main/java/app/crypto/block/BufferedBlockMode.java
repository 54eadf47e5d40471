/*
 * Wraps a block cipher and allocates block-sized IV, input and output buffers plus a buffer offset
 * for a mode to work in; create returns one typed as BlockParameters.
 */
package app.crypto.block;

import cipher.BlockCipherBase;

import cipher.BlockCipher;

public class BufferedBlockMode extends BlockCipherBase implements BlockParameters {
    public final BlockCipher cipher;
    public final int blockSize;
    public byte[] iv, inBuf, outBuf;
    public int bufOff;


    public BufferedBlockMode(BlockCipher cipher) {
        super(cipher);

        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();
        // All three buffers match the cipher's block size, e.g. 16 bytes each for a cipher with
        // 16-byte blocks.
        this.iv = new byte[blockSize];
        this.inBuf = new byte[blockSize];
        this.outBuf = new byte[blockSize];
        this.bufOff = 0;
    }

    public static BlockParameters create(BlockCipher cipher) {
        return new BufferedBlockMode(cipher);
    }

    @Override
    public int getBlockSize() {
        // Asks the wrapped cipher on each call instead of returning the stored blockSize field.
        return cipher.getBlockSize();
    }
}
