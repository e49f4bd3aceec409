package com.mirafen.io.ole;

import com.mirafen.io.Output;
import com.mirafen.io.RandomInput;
import com.mirafen.storage.StorageNode;
import com.mirafen.storage.StorageStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes an OLE compound file: a small file system of storages and streams kept in
 * sectors of one file, with an allocation table (FAT) chaining the sectors of each stream, a
 * mini stream for the streams below the cutoff size and a directory of red-black trees.
 * The storages and streams are held in a StorageNode tree.
 */
public class OleFile
{
	private static final int DIR_ENTRY_SIZE = 128;
	private static final int NO_STREAM = -1;

	private static final int TYPE_STORAGE = 1;
	private static final int TYPE_STREAM = 2;
	private static final int TYPE_ROOT = 5;

	private OleFile()
	{
	}

	// ------------------------------------------------------------------------------------
	// Reading
	// ------------------------------------------------------------------------------------

	/**
	 * Reads the whole compound file from the input (from its current position) and returns its
	 * root storage.
	 */
	public static StorageNode read(RandomInput input) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = input.read(buffer, 0, buffer.length)) > 0)
			bytes.write(buffer, 0, n);
		return read(bytes.toByteArray());
	}

	/**
	 * Reads a compound file held in memory and returns its root storage.
	 */
	public static StorageNode read(byte[] file) throws IOException
	{
		OleHeader header = OleHeader.read(file);
		int sectorSize = header.getSectorSize();

		// the allocation table: the header's locations, then the chain of DIFAT sectors
		List<Integer> fatSectors = new ArrayList<Integer>();
		for (int i = 0; i < OleHeader.HEADER_DIFAT && fatSectors.size() < header.fatSectorCount; i++)
			fatSectors.add(header.difat[i]);
		int perDifat = sectorSize / 4 - 1;
		int difat = header.firstDifatSector;
		for (int k = 0; k < header.difatSectorCount && difat >= 0; k++)
		{
			int at = sectorOffset(difat, sectorSize);
			checkSector(file, at, sectorSize);
			for (int i = 0; i < perDifat && fatSectors.size() < header.fatSectorCount; i++)
				fatSectors.add(OleHeader.getInt(file, at + i * 4));
			difat = OleHeader.getInt(file, at + perDifat * 4);
		}
		int perSector = sectorSize / 4;
		int[] fat = new int[fatSectors.size() * perSector];
		for (int s = 0; s < fatSectors.size(); s++)
		{
			int at = sectorOffset(fatSectors.get(s), sectorSize);
			checkSector(file, at, sectorSize);
			for (int i = 0; i < perSector; i++)
				fat[s * perSector + i] = OleHeader.getInt(file, at + i * 4);
		}

		byte[] directory = readChain(file, fat, header.firstDirectorySector, -1, sectorSize);
		int entryCount = directory.length / DIR_ENTRY_SIZE;
		if (entryCount == 0)
			throw new IOException("compound file without a root entry");

		byte[] miniFatBytes = header.firstMiniFatSector >= 0
				? readChain(file, fat, header.firstMiniFatSector, -1, sectorSize) : new byte[0];
		int[] miniFat = new int[miniFatBytes.length / 4];
		for (int i = 0; i < miniFat.length; i++)
			miniFat[i] = OleHeader.getInt(miniFatBytes, i * 4);

		// entry 0 is the root: its chain holds the mini stream
		long rootSize = entrySize(directory, 0, header);
		int rootStart = OleHeader.getInt(directory, 116);
		byte[] miniStream = rootStart >= 0 ? readChain(file, fat, rootStart, rootSize, sectorSize) : new byte[0];

		StorageNode root = new StorageNode(entryName(directory, 0));
		Reader reader = new Reader(file, fat, miniFat, miniStream, directory, header);
		reader.readChildren(OleHeader.getInt(directory, 76), root, 0);
		return root;
	}

	/**
	 * Reads the entries of one directory tree into a storage.
	 */
	private static class Reader
	{
		final byte[] file;
		final int[] fat;
		final int[] miniFat;
		final byte[] miniStream;
		final byte[] directory;
		final OleHeader header;
		final boolean[] visited;

		Reader(byte[] file, int[] fat, int[] miniFat, byte[] miniStream, byte[] directory, OleHeader header)
		{
			this.file = file;
			this.fat = fat;
			this.miniFat = miniFat;
			this.miniStream = miniStream;
			this.directory = directory;
			this.header = header;
			this.visited = new boolean[directory.length / DIR_ENTRY_SIZE];
		}

		void readChildren(int entry, StorageNode parent, int depth) throws IOException
		{
			if (entry < 0 || entry >= visited.length)
				return;
			// a damaged tree could loop: every entry is taken once
			if (visited[entry] || depth > visited.length)
				throw new IOException("bad compound file directory");
			visited[entry] = true;
			int at = entry * DIR_ENTRY_SIZE;
			readChildren(OleHeader.getInt(directory, at + 68), parent, depth + 1);
			String name = entryName(directory, entry);
			int type = directory[at + 66];
			if (type == TYPE_STORAGE)
			{
				StorageNode storage = parent.getChildStorage(name, StorageNode.CREATE);
				readChildren(OleHeader.getInt(directory, at + 76), storage, depth + 1);
			}
			else if (type == TYPE_STREAM)
			{
				parent.putStream(name, readStream(entry));
			}
			readChildren(OleHeader.getInt(directory, at + 72), parent, depth + 1);
		}

		byte[] readStream(int entry) throws IOException
		{
			int at = entry * DIR_ENTRY_SIZE;
			long size = entrySize(directory, entry, header);
			int start = OleHeader.getInt(directory, at + 116);
			if (size == 0)
				return new byte[0];
			if (size >= header.miniStreamCutoff)
				return readChain(file, fat, start, size, header.getSectorSize());
			// a small stream lies in the mini stream, chained by the mini allocation table
			int miniSize = header.getMiniSectorSize();
			byte[] result = new byte[(int) size];
			int done = 0;
			int sector = start;
			int steps = 0;
			while (done < size)
			{
				if (sector < 0 || sector >= miniFat.length || steps++ > miniFat.length)
					throw new IOException("bad compound file mini stream chain");
				int from = sector * miniSize;
				int n = (int) Math.min(miniSize, size - done);
				if (from + n > miniStream.length)
					throw new IOException("compound file mini stream too short");
				System.arraycopy(miniStream, from, result, done, n);
				done += n;
				sector = miniFat[sector];
			}
			return result;
		}
	}

	private static long entrySize(byte[] directory, int entry, OleHeader header)
	{
		int at = entry * DIR_ENTRY_SIZE;
		long size = OleHeader.getInt(directory, at + 120) & 0xffffffffL;
		// version 3 files keep only 32 bits of the size; the high part may hold garbage
		if (header.majorVersion >= 4)
			size |= (OleHeader.getInt(directory, at + 124) & 0xffffffffL) << 32;
		return size;
	}

	private static String entryName(byte[] directory, int entry)
	{
		int at = entry * DIR_ENTRY_SIZE;
		int length = OleHeader.getShort(directory, at + 64);
		int chars = Math.max(0, Math.min(32, length / 2) - 1);
		StringBuilder sb = new StringBuilder(chars);
		for (int i = 0; i < chars; i++)
		{
			char c = (char) OleHeader.getShort(directory, at + i * 2);
			if (c == 0)
				break;
			sb.append(c);
		}
		return sb.toString();
	}

	private static int sectorOffset(int sector, int sectorSize)
	{
		return (sector + 1) * sectorSize;
	}

	private static void checkSector(byte[] file, int at, int sectorSize) throws IOException
	{
		if (at < 0 || at + sectorSize > file.length)
			throw new IOException("compound file sector out of range");
	}

	/**
	 * Reads the chain of sectors from start; size -1 reads the whole chain.
	 */
	private static byte[] readChain(byte[] file, int[] fat, int start, long size, int sectorSize) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sector = start;
		int steps = 0;
		long left = size;
		while (sector >= 0 && (size < 0 || left > 0))
		{
			if (sector >= fat.length || steps++ > fat.length)
				throw new IOException("bad compound file sector chain");
			int at = sectorOffset(sector, sectorSize);
			int n = size < 0 ? sectorSize : (int) Math.min(sectorSize, left);
			// the last sector of a file may be cut short
			n = Math.min(n, file.length - at);
			if (n <= 0)
				throw new IOException("compound file sector out of range");
			out.write(file, at, n);
			left -= n;
			sector = fat[sector];
		}
		if (size >= 0 && left > 0)
			throw new IOException("compound file stream too short");
		return out.toByteArray();
	}

	// ------------------------------------------------------------------------------------
	// Writing
	// ------------------------------------------------------------------------------------

	/**
	 * One directory entry to write.
	 */
	private static class Entry
	{
		final String name;
		final int type;
		final byte[] data;
		final List<Entry> children = new ArrayList<Entry>();
		int index;
		int left = NO_STREAM;
		int right = NO_STREAM;
		int child = NO_STREAM;
		int start = OleHeader.END_OF_CHAIN;
		long size;

		Entry(String name, int type, byte[] data)
		{
			this.name = name.length() > 31 ? name.substring(0, 31) : name;
			this.type = type;
			this.data = data;
			this.size = data != null ? data.length : 0;
		}
	}

	/** the order of siblings in a directory tree: shorter names first, then by upper case */
	private static final Comparator<Entry> ORDER = new Comparator<Entry>()
	{
		public int compare(Entry a, Entry b)
		{
			if (a.name.length() != b.name.length())
				return a.name.length() - b.name.length();
			return a.name.toUpperCase().compareTo(b.name.toUpperCase());
		}
	};

	/**
	 * Writes the storage tree as a compound file (512-byte sectors) to the output.
	 */
	public static void write(StorageNode root, Output output) throws IOException
	{
		output.write(toBytes(root));
	}

	/**
	 * The compound file of the storage tree.
	 */
	public static byte[] toBytes(StorageNode root) throws IOException
	{
		OleHeader header = new OleHeader();
		int sectorSize = header.getSectorSize();
		int miniSize = header.getMiniSectorSize();

		Entry top = new Entry("Root Entry", TYPE_ROOT, null);
		List<Entry> entries = new ArrayList<Entry>();
		entries.add(top);
		collect(root, top, entries);

		// small streams go into the mini stream, each padded to whole mini sectors
		ByteArrayOutputStream mini = new ByteArrayOutputStream();
		List<Integer> miniFat = new ArrayList<Integer>();
		List<Entry> large = new ArrayList<Entry>();
		for (Entry e : entries)
		{
			if (e.type != TYPE_STREAM || e.size == 0)
				continue;
			if (e.size >= header.miniStreamCutoff)
			{
				large.add(e);
				continue;
			}
			int count = (int) ((e.size + miniSize - 1) / miniSize);
			e.start = miniFat.size();
			for (int i = 0; i < count; i++)
				miniFat.add(i == count - 1 ? OleHeader.END_OF_CHAIN : e.start + i + 1);
			mini.write(e.data, 0, e.data.length);
			int pad = count * miniSize - e.data.length;
			mini.write(new byte[pad], 0, pad);
		}
		byte[] miniStream = mini.toByteArray();
		top.size = miniStream.length;

		int dataSectors = 0;
		for (Entry e : large)
			dataSectors += sectors(e.size, sectorSize);
		int miniStreamSectors = sectors(miniStream.length, sectorSize);
		int miniFatSectors = sectors(miniFat.size() * 4L, sectorSize);
		int dirSectors = sectors((long) entries.size() * DIR_ENTRY_SIZE, sectorSize);
		int perSector = sectorSize / 4;
		int perDifat = perSector - 1;

		// the allocation table covers its own sectors and those of the DIFAT: grow until it fits
		int fatSectors = 0;
		int difatSectors = 0;
		while (true)
		{
			int total = dataSectors + miniStreamSectors + miniFatSectors + dirSectors + fatSectors + difatSectors;
			int needFat = (total + perSector - 1) / perSector;
			int needDifat = needFat > OleHeader.HEADER_DIFAT
					? (needFat - OleHeader.HEADER_DIFAT + perDifat - 1) / perDifat : 0;
			if (needFat == fatSectors && needDifat == difatSectors)
				break;
			fatSectors = needFat;
			difatSectors = needDifat;
		}
		int total = dataSectors + miniStreamSectors + miniFatSectors + dirSectors + fatSectors + difatSectors;
		int[] fat = new int[fatSectors * perSector];
		Arrays.fill(fat, OleHeader.FREE);

		// sector order: FAT, DIFAT, large streams, mini stream, mini FAT, directory
		int next = 0;
		int firstFat = next;
		for (int i = 0; i < fatSectors; i++)
			fat[next++] = OleHeader.FAT_SECTOR;
		int firstDifat = next;
		for (int i = 0; i < difatSectors; i++)
			fat[next++] = OleHeader.DIFAT_SECTOR;
		for (Entry e : large)
		{
			e.start = next;
			next = chain(fat, next, sectors(e.size, sectorSize));
		}
		if (miniStreamSectors > 0)
		{
			top.start = next;
			next = chain(fat, next, miniStreamSectors);
		}
		int firstMiniFat = miniFatSectors > 0 ? next : OleHeader.END_OF_CHAIN;
		next = chain(fat, next, miniFatSectors);
		int firstDir = next;
		next = chain(fat, next, dirSectors);

		header.fatSectorCount = fatSectors;
		header.firstDirectorySector = firstDir;
		header.firstMiniFatSector = firstMiniFat;
		header.miniFatSectorCount = miniFatSectors;
		header.firstDifatSector = difatSectors > 0 ? firstDifat : OleHeader.END_OF_CHAIN;
		header.difatSectorCount = difatSectors;
		for (int i = 0; i < Math.min(fatSectors, OleHeader.HEADER_DIFAT); i++)
			header.difat[i] = firstFat + i;

		byte[] file = new byte[(total + 1) * sectorSize];
		header.write(file);
		for (int i = 0; i < fat.length; i++)
			OleHeader.putInt(file, sectorOffset(firstFat + i / perSector, sectorSize) + (i % perSector) * 4, fat[i]);
		for (int d = 0; d < difatSectors; d++)
		{
			int at = sectorOffset(firstDifat + d, sectorSize);
			for (int i = 0; i < perDifat; i++)
			{
				int k = OleHeader.HEADER_DIFAT + d * perDifat + i;
				OleHeader.putInt(file, at + i * 4, k < fatSectors ? firstFat + k : OleHeader.FREE);
			}
			OleHeader.putInt(file, at + perDifat * 4,
					d + 1 < difatSectors ? firstDifat + d + 1 : OleHeader.END_OF_CHAIN);
		}
		for (Entry e : large)
			System.arraycopy(e.data, 0, file, sectorOffset(e.start, sectorSize), e.data.length);
		if (miniStreamSectors > 0)
			System.arraycopy(miniStream, 0, file, sectorOffset(top.start, sectorSize), miniStream.length);
		for (int i = 0; i < miniFatSectors * perSector; i++)
		{
			int value = i < miniFat.size() ? miniFat.get(i) : OleHeader.FREE;
			OleHeader.putInt(file, sectorOffset(firstMiniFat + i / perSector, sectorSize) + (i % perSector) * 4, value);
		}
		int dirAt = sectorOffset(firstDir, sectorSize);
		for (int i = 0; i < dirSectors * sectorSize / DIR_ENTRY_SIZE; i++)
		{
			int at = dirAt + i * DIR_ENTRY_SIZE;
			if (i < entries.size())
				writeEntry(file, at, entries.get(i));
			else
			{
				OleHeader.putInt(file, at + 68, NO_STREAM);
				OleHeader.putInt(file, at + 72, NO_STREAM);
				OleHeader.putInt(file, at + 76, NO_STREAM);
			}
		}
		return file;
	}

	private static int sectors(long bytes, int sectorSize)
	{
		return (int) ((bytes + sectorSize - 1) / sectorSize);
	}

	/** chains count sectors from first in the table; returns the sector after them */
	private static int chain(int[] fat, int first, int count)
	{
		for (int i = 0; i < count; i++)
			fat[first + i] = i == count - 1 ? OleHeader.END_OF_CHAIN : first + i + 1;
		return first + count;
	}

	/**
	 * Adds the children of the storage to the entry list (depth first) and links each
	 * storage's children as a balanced tree.
	 */
	private static void collect(StorageNode storage, Entry parent, List<Entry> entries)
	{
		for (Map.Entry<String, Object> c : storage.getChildren().entrySet())
		{
			Object value = c.getValue();
			Entry e;
			if (value instanceof StorageNode)
				e = new Entry(c.getKey(), TYPE_STORAGE, null);
			else
				e = new Entry(c.getKey(), TYPE_STREAM, ((StorageStream) value).toByteArray());
			e.index = entries.size();
			entries.add(e);
			parent.children.add(e);
			if (value instanceof StorageNode)
				collect((StorageNode) value, e, entries);
		}
		Entry[] sorted = parent.children.toArray(new Entry[0]);
		Arrays.sort(sorted, ORDER);
		parent.child = link(sorted, 0, sorted.length - 1);
	}

	/** the middle entry becomes the root of the range; returns its index */
	private static int link(Entry[] sorted, int from, int to)
	{
		if (from > to)
			return NO_STREAM;
		int mid = (from + to) >>> 1;
		Entry e = sorted[mid];
		e.left = link(sorted, from, mid - 1);
		e.right = link(sorted, mid + 1, to);
		return e.index;
	}

	private static void writeEntry(byte[] file, int at, Entry e)
	{
		int chars = e.name.length();
		for (int i = 0; i < chars; i++)
			OleHeader.putShort(file, at + i * 2, e.name.charAt(i));
		OleHeader.putShort(file, at + 64, (chars + 1) * 2);
		file[at + 66] = (byte) e.type;
		// every node is black: the trees are balanced by construction
		file[at + 67] = 1;
		OleHeader.putInt(file, at + 68, e.left);
		OleHeader.putInt(file, at + 72, e.right);
		OleHeader.putInt(file, at + 76, e.child);
		OleHeader.putInt(file, at + 116, e.type == TYPE_STORAGE ? 0 : e.start);
		OleHeader.putInt(file, at + 120, (int) e.size);
	}
}
