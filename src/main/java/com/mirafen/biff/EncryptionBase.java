/*
 * Holds the state for encrypting or decrypting a record stream under one of two schemes chosen by
 * encryptionType. Type 1 checks and builds a key from two 16-bit checksums of the encoded password
 * and hands it to a KeyedCipherStream. Type 2 digests the UTF-16 password with a salt into a
 * 40-bit work key and re-keys a PlainCipher at every 1024-byte block. The reading constructor
 * verifies a record's header bytes, first with a default password and then with passwords from a
 * PasswordPrompt; the writing constructor builds the header that copyHeader later emits. encrypt,
 * decrypt and advance all count bytes in blockOffset and call rekeyBlock at each boundary, so the
 * stream's bytes must pass through them in order for the block keys to stay in step.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CellStyle;
import com.mirafen.collation.CollationException;
import com.mirafen.core.CollationMismatchException;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.StringSink;
import com.mirafen.crypto.CipherStream;
import com.mirafen.crypto.DigestUtil;
import com.mirafen.crypto.PlainCipher;

import java.util.Date;

public class EncryptionBase extends AbstractArray implements CipherStream, Cloneable
{
  static byte sharedBuffer[] = new byte[16];
  static byte spareBuffer[] = new byte[16];

	/**
	 * Digest of the 336-byte password-and-salt buffer for type 2; its first 5 bytes seed blockIn.
	 */
	byte keyBlock[] = new byte[16];
  /**
   * Input for each block key: bytes 0 to 4 hold the work key and bytes 5 to 8 hold the
   * little-endian block number written by rekeyBlock, so 9 bytes are digested.
   */
  protected byte blockIn[] = new byte[DigestUtil.paddedLength(9)];
  /**
   * Per-block key made by digesting blockIn; all 16 bytes go to cipher.setKey.
   */
  protected byte blockOut[] = new byte[16];

  /**
   * Number of the next block to key; rekeyBlock writes it into blockIn and then increments it.
   */
  int blockIndex;
	/**
	 * Bytes handled in the current 1024-byte block; each rekeyBlock resets it to 0.
	 */
	int blockOffset;
	boolean optionFlag = false;
	boolean modeFlag = false;
	boolean statusFlag = false;
	public String password;
	/**
	 * 1 selects the checksum-keyed cipher and 2 the block-keyed one; for any other value
	 * rekeyBlock and startRecord do nothing.
	 */
	public short encryptionType;

	/**
	 * Bytes returned by copyHeader; the writing constructor sets it, and the reading constructor
	 * leaves it null.
	 */
	byte header[];

	DigestUtil digestUtil = new DigestUtil();
	/**
	 * Does the byte-level work; this class only manages keys and block boundaries around it.
	 */
	CipherStream cipher;

  /**
   * Copy the encryption information.
   * @param value Value to copy.
   * @param copyInfo Copy information.
   */
  @Override
  public void copy(CopyableValue value, CopyInfo copyInfo)
  {
  	// Arrays are copied into this instance's existing arrays, so their lengths must match the
  	// source's. header gets a fresh array, or keeps its old value when the source has none, and
  	// cipher becomes a clone of the source's cipher rather than a shared object.
  	EncryptionBase encryption = (EncryptionBase) value;

    System.arraycopy(encryption.keyBlock, 0, keyBlock, 0, keyBlock.length);
    System.arraycopy(encryption.blockIn, 0, blockIn, 0, blockIn.length);
    System.arraycopy(encryption.blockOut, 0, blockOut, 0, blockOut.length);
    blockIndex = encryption.blockIndex;
    blockOffset = encryption.blockOffset;
    optionFlag = encryption.optionFlag;
    modeFlag = encryption.modeFlag;
    statusFlag = encryption.statusFlag;
    password = encryption.password;
    encryptionType = encryption.encryptionType;

    if (encryption.header != null) {
			header = new byte[encryption.header.length];
	    System.arraycopy(encryption.header, 0, header, 0, header.length);
		}

		cipher = (CipherStream) encryption.cipher.clone();
  }

	public EncryptionBase()
	{
	}

  /**
   * Reading constructor: a 4-byte header selects type 1 and a 54-byte header selects type 2; any
   * other size is rejected with code 45.
   */
  public EncryptionBase(CollationSource source, final int inputStreamLength, final byte recData[], final int recIndex, int recBytes,
                  PasswordPrompt passwordSource)
    throws CellException, CollationException
  {

  // unicode is true when either the source's flag bits or the backend count, masked with 0x3ff800,
  // equals 430080; only the type 2 path checks it.
  boolean unicode = (  ((source.getFlagBits() & 0x3ff800) != 430080) &&
                       ((FormulaCodec.backendCount() & 0x3ff800) != 430080) ) ? false : true;
	final int headerBytes;
	final int position;

	// A 6-byte record has a 2-byte prefix that is skipped. For example, recBytes 6 with recIndex
	// 10 gives headerBytes 4 and position 12.
	if (recBytes != 6)
	{
		headerBytes = recBytes;
		position = recIndex;
	}
	else
	{
		headerBytes = recBytes - 2;
		position = recIndex + 2;
	}
	header = null;

	if (headerBytes == 4)
	{

		encryptionType = 1;

		// A wrong password makes the attempt throw; a right one installs the cipher as a side
		// effect.
		PasswordPrompt.PasswordAttempt checker = new PasswordPrompt.PasswordAttempt()
		{
			@Override
      void attempt(String password) throws CollationMismatchException
			{
        // stored key and hash
        short passInfo1 = (short)((0xFF & recData[position+0]) | ((0xFF & recData[position+1])<<8));
        short passInfo2 = (short)((0xFF & recData[position+2]) | ((0xFF & recData[position+3])<<8));
        // compute CodePage password

        CellStyle encoding = FormulaCodec.styleOfCell(source);

        StringSink codec = new StringSink(password);

        // Two bytes per char is enough room for the encoder; bytes is the count it actually wrote
        // and bounds both checksums.
        byte hash2[] = new byte[(password.length()+0)*2];

        int bytes = encoding.encodeInto(hash2, codec, 0, codec.length);

        int hash = EditorChecksum.computeChecksum(hash2, bytes, true);

        // The plain checksum is compared first, and the seeded one is computed only when that
        // matches.
        if (passInfo2 != hash) throw new CollationMismatchException();

        int hash22 =  EditorChecksum.computeSeededChecksum(hash2, bytes);

        if ( hash22 != passInfo1 ) throw new CollationMismatchException();

				byte key[] = EditorChecksum.mixKey(passInfo1, hash2, bytes);
				cipher = new KeyedCipherStream(key, key.length);
			   	rekeyBlock();
			}
		};

		try
		{
			// The default password is tried first, so files protected only by it open without a
			// prompt. If that throws a CellException, answers from the prompt go through the same
			// checker, and a null result means none of them matched.
			checker.tryPassword("VelvetSweatshop");
		}
		catch (CellException ex)
		{
	    passwordSource.ask("", checker);

          if (checker.getResult() == null) throw new CellException((short) 64, "Invalid password.");
		}
		// Records whichever attempt succeeded.
		this.password = checker.getResult();
	}
	else if (headerBytes == 54)
	{

		if (unicode)
		{
			throw new CellException((short) 70, "Encryption is unavailable.");
	    }
		encryptionType = 2;
		PasswordPrompt.PasswordAttempt checker = new PasswordPrompt.PasswordAttempt()
		{
			@Override
      void attempt(String password) throws CellException
			{

				// Each char becomes its low byte then its high byte, e.g. 'A' gives 0x41, 0x00.
				// Only the first length*2 bytes of the padded buffer are digested.
				byte passwordBytes[] = new byte[DigestUtil.paddedLength(password.length()*2)];

				for (int i = 0; i < password.length(); i++) {
		            char c = password.charAt(i);
					passwordBytes[i*2] = (byte)c;
					c >>= 8;
					passwordBytes[i*2+1] = (byte)c;
                }

				// From position, the layout is salt at 6 to 21, encrypted verifier at 22 to 37 and
				// verifier hash at 38 to 53, which fills the 54 bytes.
				byte salt[] = new byte[16];
				System.arraycopy(recData, position + 6, salt, 0, 16);

				byte encryptedVerifier[] = new byte[DigestUtil.paddedLength(16)];
				System.arraycopy(recData, position + 22, encryptedVerifier, 0, 16);

				byte verifierHash[] = new byte[16];
				System.arraycopy(recData, position + 38, verifierHash, 0, 16);

				int encryptionKeyBytes = 5;

				byte passwordDigest[] = digestUtil.transform(null, passwordBytes,
							password.length()*2);

				// 16 repetitions of the 5-byte password digest followed by the salt
				byte buffer[] = new byte[DigestUtil.paddedLength(336)];
				// Each pass writes 21 bytes: offset grows by 5 inside the body and by 16 in the
				// loop header, so 16 passes start at 0, 21, 42 and so on up to 315 and end exactly
				// at 336.
				for (int offset = 0; offset < 336; offset += 16)
				{
					System.arraycopy(passwordDigest, 0, buffer, offset, encryptionKeyBytes);
					offset += encryptionKeyBytes;
					System.arraycopy(salt, 0, buffer, offset, 16);
				}

				digestUtil.transform(keyBlock, buffer, 336);

				// work key is the first 5 bytes (40 bit)
				System.arraycopy(keyBlock, 0, blockIn, 0, encryptionKeyBytes);

				// zero fill up to 9 bytes
				for (int i = encryptionKeyBytes; i < 9; i++) blockIn[i] = 0;

                // Block numbering restarts so the first rekeyBlock keys block 0. The verifier and
                // then its hash are decrypted as one keystream over 32 bytes.
                cipher = new PlainCipher();
   	            blockIndex = 0;
   	            rekeyBlock();
				decrypt(encryptedVerifier, 0, 16);
				decrypt(verifierHash, 0, 16);

				// The password is accepted only if all 16 bytes of the digest of the decrypted
				// verifier equal the decrypted hash; otherwise the check throws code 1.
				byte testHash[] =  digestUtil.transform(null, encryptedVerifier, 16);

				// test password and unlock if the document is ok.
				for (int i = 0; i < 16; i++)
				{
					if (verifierHash[i] != testHash[i])
						throw new CellException((short) 1, "Access denied.");
				}
				// The 32 verifier bytes already used are subtracted; advance crosses any block
				// boundaries, re-keying at each one.
				advance(inputStreamLength+headerBytes-32);
			}
		};

		try
		{
			checker.tryPassword("VelvetSweatshop");
		}
		catch (CellException ex)
		{
	    passwordSource.ask("", checker);

          if (checker.getResult() == null) throw new CellException((short) 64, "Invalid password.");
		}
		this.password = checker.getResult();
	}
	else
	{
		throw new CellException((short) 45, "not support feature.");

	}
  }

	/**
	 * Writing constructor: type 2 is used only when unicode is false and biffVersion is at least
	 * 8, and an encryptionType of 0 then means 2; otherwise type 1 is forced.
	 */
	public EncryptionBase(CollationSource source, int biffVersion, short encryptionType, int streamLength, String password)
	{
		boolean unicode = (  ((source.getFlagBits() & 0x3ff800) != 430080) &&
                       ((FormulaCodec.backendCount() & 0x3ff800) != 430080) ) ? false : true;

		if (unicode == false && biffVersion >= 8) {
			this.encryptionType = encryptionType;
			if (encryptionType == 0) {
				this.encryptionType = (biffVersion >= 8) ? (short) 2 : (short) 1;
			}

		}
		else {
			this.encryptionType = 1;
		}


		if (this.encryptionType == 1)
		{

			CellStyle encoding = FormulaCodec.styleOfCell(source);

			StringSink codec = new StringSink(password);

			byte clearPassword[] = new byte[(password.length()+0) << 1];

			int bytes = encoding.encodeInto(clearPassword, codec, 0, codec.length);
			short hash2 = EditorChecksum.computeChecksum(clearPassword, bytes, true);

			short hash1 = EditorChecksum.computeSeededChecksum(clearPassword, bytes);
			// From biffVersion 8 on, the header is 6 bytes with two leading zeros; otherwise it is
			// 4. hash1 and then hash2 follow, each little-endian, so hash1 0x1234 is written as
			// 0x34, 0x12.
			header = new byte[biffVersion >= 8 ? 6 : 4];
			int i = 0;
			if (biffVersion >= 8) {
			header[i++] = 0;
			header[i++] = 0;
			}
			header[i++] =  (byte)hash1;
		  	header[i++] =  (byte)(hash1 >>> 8);

		  	header[i++] =  (byte)hash2;
		  	header[i++] =  (byte)(hash2 >>> 8);

  			byte key[] = EditorChecksum.mixKey(hash1, clearPassword, bytes);
            cipher = new KeyedCipherStream(key, key.length);
   	        rekeyBlock();
		}
		else if (this.encryptionType == 2)
		{

			cipher = new PlainCipher();

			// Starts with three little-endian 16-bit fields, each set to 1; the salt, verifier and
			// hash are placed at 6, 22 and 38 below.
			header = new byte[54];
			header[1] = header[3] = header[5] = 0;
			header[0] = header[2] = header[4] = 1;


			// compute CodePage password
			byte passwordBytes[] = new byte[DigestUtil.paddedLength(password.length()*2)];

			for (int i = 0; i < password.length(); i++) {
	            char c = password.charAt(i);
				passwordBytes[i*2] = (byte)c;
				c >>= 8;
				passwordBytes[i*2+1] = (byte)c;
            }

			// The salt buffer is reused for a chain of digests: verifier is the digest of the
			// password digest, and verifierHash is the digest of verifier. The reading side checks
			// exactly this relation.
			byte salt[] = new byte[DigestUtil.paddedLength(16)];

			byte passwordDigest[] = digestUtil.transform(null, passwordBytes,
						password.length()*2);

			System.arraycopy(passwordDigest, 0, salt, 0, 16);

			byte verifier[] = digestUtil.transform(null, salt, 16);

			System.arraycopy(verifier, 0, salt, 0, 16);

			byte verifierHash[] = digestUtil.transform(null, salt, 16);

			System.arraycopy(verifierHash, 0, salt, 0, 16);

			// mix in the current time to vary the salt
			int currentTime = (int) new Date().getTime();
			salt[12] = (byte)currentTime;
			salt[13] = (byte)(currentTime>>8);
			salt[14] = (byte)(currentTime>>16);
			salt[15] = (byte)(currentTime>>24);


			byte verifierDigest[] = digestUtil.transform(null, salt, 16);

			int encryptionKeyBytes = 5;

			// 16 repetitions of the 5-byte password digest followed by the salt
			byte buffer[] = new byte[DigestUtil.paddedLength(336)];

			for (int offset = 0; offset < 336; offset += 16)
			{
				System.arraycopy(passwordDigest, 0, buffer, offset, encryptionKeyBytes);
				offset += encryptionKeyBytes;
				System.arraycopy(verifierDigest, 0, buffer, offset, 16);
			}

			digestUtil.transform(keyBlock, buffer, 336);

			// work key is the first 5 bytes (40 bit)
			System.arraycopy(keyBlock, 0, blockIn, 0, encryptionKeyBytes);

			// zero fill up to 9 bytes
			for (int i = encryptionKeyBytes; i < 9; i++) blockIn[i] = 0;

			// rekey the cipher stream.
   	        blockIndex = 0;
   	        rekeyBlock();

			// Set the verification information in the header.

			System.arraycopy(verifierDigest, 0, header, 6, 16);
			System.arraycopy(verifier, 0, header, 22, 16);
			System.arraycopy(verifierHash, 0, header, 38, 16);
			// The third argument acts as an end index: bytes 22 to 53, the verifier and its hash,
			// are encrypted, blockOffset grows by 32, and the salt stays in plain form.
			encrypt(header, 22, 54);

			// rekey the stream to the offset beyond the header.
			advance(streamLength+header.length-32);

		}
		this.password = password;

	}

  /**
   * Copy the header data into a buffer.
   * @param buffer Buffer.
   * @param position Buffer index.
   * @return Number of bytes copied.
   */
  public int copyHeader(byte[] buffer, int position) {
    // The buffer must have header.length bytes free from position.
    System.arraycopy(header, 0, buffer, position, header.length);
		return header.length;
  }

  public void setKey(byte[] buffer, int position) {
  }

	/**
	 * Type 1 only clears blockOffset. Type 2 also derives a fresh key for block blockIndex and
	 * moves blockIndex on, so each call consumes one block number.
	 */
	protected void rekeyBlock() {
		blockOffset = 0;

		switch (encryptionType)
		{
			case 2:

				// Put the block number into the work key.
				blockIn[5] = (byte)blockIndex;
				blockIn[6] = (byte)(blockIndex>>>8);
				blockIn[7] = (byte)(blockIndex>>>16);
				blockIn[8] = (byte)(blockIndex>>>24);

				digestUtil.transform(blockOut, blockIn, 9);

				cipher.setKey(blockOut, 16);

   	        	blockIndex++;
				break;
			default:
				break;
		}
  }

	/**
	 * Advance to beyond the bytes in the stream.
	 *
	 * @param len advance length in bytes
	 */
	public void advance(int len)
	{
		// For example, blockOffset 1000 with len 100 moves the cipher 24 bytes, re-keys, then
		// moves 76 more, leaving blockOffset at 76. Landing exactly on 1024 also re-keys, so
		// blockOffset stays below 1024.
		while ((blockOffset+len) >= 1024)
		{
			int rekeyLen = 1024-blockOffset;
			cipher.advance(rekeyLen);
			rekeyBlock();

			len -= rekeyLen;
		}
		cipher.advance(len);
		blockOffset += len;

	}


	/**
	 * Each record start consumes stream position: type 1 gives the cipher the full record size
	 * plus 4, and type 2 skips 4 bytes of keystream.
	 */
	public void startRecord(int recHeaderBytes, int recDataBytes) {
		switch (encryptionType) {
			case 1:
				cipher.setRecordSize(recHeaderBytes+recDataBytes+4);
				break;
			case 2:
				// skip the block for one record.
				advance(4);
				break;
			default:
				break;
		}
	}

	public void encrypt(byte data[], int offset, int len) {
		// offset and len act as start and end indexes, so len-offset is the byte count. Each pass
		// runs up to the block boundary, re-keys and continues from there.
		while ((blockOffset+(len-offset)) >= 1024) {
			int rekeyLen = offset + (1024-blockOffset);
			cipher.encrypt(data,offset,rekeyLen);
			rekeyBlock();
			offset = rekeyLen;
		}
		cipher.encrypt(data,offset,len);
		blockOffset += (len-offset);
	}

	public void decrypt(byte data[], int offset, int len) {
		while ((blockOffset+(len-offset)) >= 1024) {
			int rekeyLen = offset + (1024-blockOffset);
			cipher.decrypt(data,offset,rekeyLen);
			rekeyBlock();
			offset = rekeyLen;
		}
		cipher.decrypt(data,offset,len);
		blockOffset += (len-offset);
	}

  public void setRecordSize(int recSize)
  {
  }

	/**
	 * For type 1 this only clears blockOffset.
	 */
	public void resetCipher() {
  		//Setting the blockIndex to 0 and calling rekeyBlock forces it to reset
  		blockIndex = 0;
  		rekeyBlock();
  	}

  /**
   * Create a new instance of this class.
   * @param copyInfo Copy information describing when this instance is to be
   * used.
   * @return A new instance of this class.
   */
  @Override
  public CellArray newInstance(CopyInfo copyInfo)
  {
  	// Returns an instance with default arrays and no cipher, header or password.
  	return new EncryptionBase();
  }
}
