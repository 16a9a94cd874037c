/*
 * Holds a file's name, size, and read and write rights as GetFileInfo reports them; in DeviceTest,
 * an 8-byte file still reports size 8 after a 3-byte write.
 */
package iie.dcs.securecore.data;

public class FileAttribute
{
	private String fileName;
	private long fileSize;
	private long readRights;
	private long writeRights;

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public void setFileSize(long fileSize)
	{
		this.fileSize = fileSize;
	}

	public long getReadRights()
	{
		return readRights;
	}

	public void setReadRights(long readRights)
	{
		this.readRights = readRights;
	}

	public long getWriteRights()
	{
		return writeRights;
	}

	public void setWriteRights(long writeRights)
	{
		this.writeRights = writeRights;
	}
}
