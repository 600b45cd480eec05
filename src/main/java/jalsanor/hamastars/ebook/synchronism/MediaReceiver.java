// Stand-in: the meeting's media (audio/video) stream receiver is not rebuilt (no stream server
// here). It keeps only the members the app calls and receives nothing.
package jalsanor.hamastars.ebook.synchronism;

public class MediaReceiver
{
	public boolean isReceiving = false;

	public MediaReceiver()
	{
	}

	public void startReceive()
	{
	}
}
