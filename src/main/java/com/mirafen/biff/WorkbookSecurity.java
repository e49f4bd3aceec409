package com.mirafen.biff;

/**
 * The protection a workbook file was read with: the write-reservation password (its hash and the
 * user who reserved the file) and the encryption of the file (its kind and the FILEPASS data).
 */
public class WorkbookSecurity
{
	/** the hash of the password that opens the file for writing; 0 for none */
	public short passwordHash;

	/** the user who reserved the file for writing */
	public String reservedUser;

	/** 0 none, 1 XOR obfuscation, 2 RC4, 3 CryptoAPI RC4 */
	public short encryptionType;

	/** the data of the FILEPASS record the file was encrypted with */
	public byte[] encryptionInfo;
}
