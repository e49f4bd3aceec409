/*
 * Adds a third scheme, type 3, for encryption headers longer than 54 bytes. The header supplies a
 * key size, salt, verifier and verifier hash, and a password is accepted when the hash of the
 * decrypted verifier matches the decrypted hash. Keys come from HashUtil.finish over the salt
 * mixed with the UTF-16 password and then mixed with a 4-byte block counter, and the key is
 * derived again for every 1024-byte block. The overrides keep their own cipher2, blockNumber and
 * blockOffset2 instead of the base class's cipher, blockIndex and blockOffset.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.crypto.ByteMixer;
import com.mirafen.crypto.CipherStream;
import com.mirafen.crypto.DigestUtil;
import com.mirafen.crypto.FieldReader;
import com.mirafen.crypto.HashUtil;
import com.mirafen.crypto.PlainCipher;
import com.mirafen.io.DataReader;

import java.io.IOException;

public class Excel97Encryption extends EncryptionBase
{
	/**
	* Encryption secret key.
	*/
	public byte[] key;

	/**
	* Encryption work key.
	*/
	public byte[] workKey;

	/**
	* Encryption block key.
	*/
	public byte[] block;

	/**
	* Cipher stream.
	*/
	public CipherStream cipher2;

	/**
	* Encryption password.
	*/
	public String password2;

	/**
	* Encryption type.
	*/
	public short encryptionType2;

	/**
	* Block number.
	*/
	public int blockNumber;

	public byte[] headerData;

	public int blockOffset2;

	/**
	 * verifyPassword sets these; rekeyBlock needs salt and currentPassword for every block, so
	 * both must be set before any type 3 re-keying.
	 */
	private byte[] salt;
	private byte[] encryptedVerifier;
	private byte[] encryptedVerifierHash;
	private String identifier;

  /**
   * Copy the encryption information.
   * @param value Value to copy.
   * @param copyInfo Copy information.
   */
  @Override
  public void copy(CopyableValue value, CopyInfo copyInfo)
  {
  	// Only this class's own fields are copied, and encryptedVerifier, encryptedVerifierHash and
  	// identifier are not among them. salt and headerData get fresh arrays, and cipher2 becomes a
  	// clone of the source's.
  	Excel97Encryption encryption = (Excel97Encryption) value;

    System.arraycopy(encryption.key, 0, key, 0, key.length);
    System.arraycopy(encryption.workKey, 0, workKey, 0, workKey.length);
    System.arraycopy(encryption.block, 0, block, 0, block.length);
    blockNumber = encryption.blockNumber;
    password2 = encryption.password2;
    currentPassword = encryption.currentPassword;
    encryptionType2 = encryption.encryptionType2;
    keySize = encryption.keySize;
    blockOffset2 = encryption.blockOffset2;

    if (encryption.headerData != null) {
			headerData = new byte[encryption.headerData.length];
	    System.arraycopy(encryption.headerData, 0, headerData, 0, headerData.length);
		}
		if (encryption.salt != null) {
			salt = new byte[encryption.salt.length];
			System.arraycopy(encryption.salt, 0, salt, 0, salt.length);
		}

		cipher2 = (CipherStream) encryption.cipher2.clone();
  }

  /**
   * Copy the header data into a buffer.
   * @param buffer Buffer.
   * @param position Buffer index.
   * @return Number of bytes copied.
   */
  @Override
  public int copyHeader(byte[] buffer, int position)
  {
    // Returns the header exactly as it was read.
    System.arraycopy(headerData, 0, buffer, position, headerData.length);
		return headerData.length;
  }

  @Override
  public void setKey(byte[] buffer, int position)
  {
  }

  @Override
  public void setRecordSize(int recSize)
  {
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
  	return new Excel97Encryption();
  }

	/**
	 * Set from the header's key-bit field, so 128 bits gives 16; rekeyBlock copies this many bytes
	 * into block.
	 */
	private int keySize = 16;
	private String currentPassword = null;

	public Excel97Encryption()
	{
		key = new byte[16];
	  workKey = new byte[DigestUtil.paddedLength(9)];
	  block = new byte[16];
	}

	/**
	 * Accepts only headers longer than 0x36 (54) bytes, splitting 6-byte records the same way as
	 * the base class. The given password is tried first, then the default, and code 64 is thrown
	 * if neither verifies.
	 */
	public Excel97Encryption(int inputStreamLength, byte recData[], int recIndex, int recBytes,
		String password) throws Exception
	{
		key = new byte[16];
	  workKey = new byte[DigestUtil.paddedLength(9)];
	  block = new byte[16];
			int headerBytes;
			int position;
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
			headerData = null;
			if (headerBytes > 0x36)
			{
				encryptionType2 = 3;
				byte headerRec[] = new byte[headerBytes];
				System.arraycopy(recData, position, headerRec, 0, headerBytes);

				// A null or empty password makes verifyPassword return false, so the default is
				// tried instead.
				if (!verifyPassword(headerRec, inputStreamLength, headerBytes, password)) {
					password = "VelvetSweatshop";
					if (!verifyPassword(headerRec, inputStreamLength, headerBytes, password)) {
						throw new CellException((short) 64, "Invalid password.");
					}
				}
			}
			else
			{
				throw new Exception("unsupport excel97 encryption");
			}
			this.password2 = password;
	}

	/**
	 * Reads from a copy of the header, in order: an int, a skipped int, the flags, five ints, the
	 * key bits, three ints, an identifier, the salt size, the salt, the verifier, the hash size
	 * and the hash. A wrong password returns false, while a malformed size throws IOException.
	 */
	private boolean verifyPassword(byte recData[], int inputStreamLength, int headerBytes, String password) throws IOException {
		if (password == null || password.length() == 0) return false;
		currentPassword = password;
		headerData = new byte[headerBytes];
		for (int i = 0; i < headerBytes; i++) headerData[i] = recData[i];
		DataReader reader = new DataReader(headerData);
		byte intBuffer[] = new byte[4];
		FieldReader.readInt(reader, intBuffer);
		FieldReader.skipInt(reader, intBuffer);
		int buffer = FieldReader.readInt(reader, intBuffer); // flags
		boolean isStandardEncrypted = (buffer & 8) != 0;
		boolean isExternalEncrypted = (buffer & 16) != 0;
		boolean isDocumentSecurity = (buffer & 32) != 0;
		boolean isCryptoAPI = (buffer & 64) != 0;
		buffer = FieldReader.readInt(reader, intBuffer);
		buffer = FieldReader.readInt(reader, intBuffer);
		buffer = FieldReader.readInt(reader, intBuffer);
		buffer = FieldReader.readInt(reader, intBuffer);
		buffer = FieldReader.readInt(reader, intBuffer);
		int keyBits = FieldReader.readInt(reader, intBuffer); // key size in bits
		buffer = FieldReader.readInt(reader, intBuffer);
		buffer = FieldReader.readInt(reader, intBuffer);
		buffer = FieldReader.readInt(reader, intBuffer);
		identifier = FieldReader.readString(reader);
		buffer = FieldReader.readInt(reader, intBuffer); // salt size
		int saltSize = buffer;
		// Bounding sizes by the header length stops a corrupt size from forcing a negative or
		// oversized allocation.
		if (saltSize < 0 || saltSize > headerBytes) {
			throw new IOException("Invalid encryption header.");
		}
		salt = new byte[saltSize];
		// The verifier is read with the salt's size, so both take saltSize bytes.
		encryptedVerifier = new byte[saltSize];
		FieldReader.readBytes(reader, salt); // salt data
		FieldReader.readBytes(reader, encryptedVerifier); // encrypted verifier
		int verifierHashSize = FieldReader.readInt(reader, intBuffer); // verifier hash size
		if (verifierHashSize < 0 || verifierHashSize > headerBytes) {
			throw new IOException("Invalid encryption header.");
		}
		encryptedVerifierHash = new byte[verifierHashSize];
		FieldReader.readBytes(reader, encryptedVerifierHash); // verifier hash data
		keySize = keyBits / 8;
		boolean validPassword = initialize(salt, encryptedVerifier, encryptedVerifierHash, password);
		if (!validPassword) return false;
		// The 16 verifier bytes and 20 hash bytes decrypted in initialize account for the 36
		// subtracted here.
		advance(inputStreamLength + headerBytes - 36);
		return true;
	}

	/**
	 * Decrypts both arrays in place as one 36-byte keystream, starting at block 0 with a new
	 * PlainCipher, and compares only the first 16 bytes. rekeyBlock keys cipher2 only when
	 * encryptionType2 is 3, which the constructor sets before this is reached.
	 */
	public boolean initialize(byte salt[], byte encryptedVerifier[], byte verifierHash[], String password)
	{
		currentPassword = password;
		byte intBytes[] = new byte[4];
		key = deriveKey(passwordToBytes(password), salt, intBytes);

		byte encryptedVerifier2[] = encryptedVerifier;
		byte verifierHash2[] = verifierHash;
		System.arraycopy(key, 0, workKey, 0, 5);
		for (int i = 5; i < 9; i++) workKey[i] = 0;
		cipher2 = new PlainCipher();
		blockNumber = 0;
		rekeyBlock();
		decrypt(encryptedVerifier2, 0, 16);
		decrypt(verifierHash2, 0, 20);
		byte testHash[] = HashUtil.finish(encryptedVerifier2);
		return matchBytes(testHash, verifierHash2, 16);
	}

	/**
	 * For example, "A" becomes 0x41, 0x00.
	 */
	private byte[] passwordToBytes(String password) {
		byte key[] = new byte[password.length() * 2];
		for (int i = 0; i < password.length(); i++)
		{
			char c = password.charAt(i);
			key[i * 2] = (byte) c;
			c >>= 8;
			key[i * 2 + 1] = (byte) c;
		}
		return key;
	}

	/**
	 * Round one mixes the salt with the password bytes and finishes it; round two does the same
	 * with that result and the 4-byte counter.
	 */
	private byte[] deriveKey(byte[] password, byte[] salt, byte[] intBytes) {
		byte bytes[] = salt;
		byte dataBytes[] = password;
		byte currentKey[] = bytes;
		byte currentData[] = dataBytes;
		currentKey = HashUtil.finish(ByteMixer.mix(currentKey, currentData));
		currentData = intBytes;
		currentKey = HashUtil.finish(ByteMixer.mix(currentKey, currentData));
		return currentKey;
	}

	/**
	 * Both arrays must hold at least len bytes.
	 */
	private boolean matchBytes(byte[] b1, byte b2[], int len) {
		for (int i = 0; i < len; i++) if (b1[i] != b2[i]) return false;
		return true;
	}

	@Override
	public void rekeyBlock() {
		// Derives each block key again from the password and salt, not from a stored base key. For
		// example, blockNumber 258 gives counter bytes 0x02, 0x01, 0x00, 0x00.
		blockOffset2 = 0;
		switch (encryptionType2)
		{
			case 3:
				byte keyIndex[] = new byte[4];
				keyIndex[0] = (byte) (blockNumber & 0xFF);
				keyIndex[1] = (byte) ((blockNumber >> 8) & 0xFF);
				keyIndex[2] = (byte) ((blockNumber >> 16) & 0xFF);
				keyIndex[3] = (byte) ((blockNumber >> 24) & 0xFF);
				byte key[] = deriveKey(passwordToBytes(this.currentPassword), salt, keyIndex);
				System.arraycopy(key, 0, block, 0, keySize);
				// Zeroing the tail pads a shorter key, such as 5 bytes for 40 bits, to the 16
				// bytes given to cipher2.
				for (int i = keySize; i < block.length; i++) block[i] = 0;
				cipher2.setKey(block, 16);
				blockNumber++;
				break;
			default:
				break;
		}
	}

	@Override
	public void startRecord(int recHeaderBytes, int recDataBytes)
	{
		// Type 3 skips 4 bytes of keystream at each record, as type 2 does in the base class.
		switch (encryptionType2)
		{
			case 1:
				cipher2.setRecordSize(recHeaderBytes + recDataBytes + 4);
				break;
			case 3:
				advance(4);
				break;
			default:
				break;
		}
	}

	@Override
	public void advance(int len)
	{
		// Same boundary arithmetic as the base advance, applied to cipher2 and blockOffset2.
		while ((blockOffset2 + len) >= 1024)
		{
			int rekeyLen = 1024 - blockOffset2;
			cipher2.advance(rekeyLen);
			rekeyBlock();
			len -= rekeyLen;
		}
		cipher2.advance(len);
		this.blockOffset2 += len;
	}

	@Override
	public void encrypt(byte data[], int offset, int len)
	{
		// offset and len are start and end indexes, as in the base class.
		while ((blockOffset2 + (len - offset)) >= 1024)
		{
			int rekeyLen = offset + (1024 - blockOffset2);
			cipher2.encrypt(data, offset, rekeyLen);
			rekeyBlock();
			offset = rekeyLen;
		}
		cipher2.encrypt(data, offset, len);
		blockOffset2 += (len - offset);
	}

	@Override
	public void decrypt(byte data[], int offset, int len)
	{
		while ((blockOffset2 + (len - offset)) >= 1024)
		{
			int rekeyLen = offset + (1024 - blockOffset2);
			cipher2.decrypt(data, offset, rekeyLen);
			rekeyBlock();
			offset = rekeyLen;
		}
		cipher2.decrypt(data, offset, len);
		blockOffset2 += (len - offset);
	}

	@Override
	public void resetCipher()
	{
		blockNumber = 0;
		rekeyBlock();
	}
}
