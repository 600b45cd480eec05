// Stand-in: the meeting's audio stream sender is not rebuilt; the app only declares a field of
// this type.
package jalsanor.hamastars.ebook.synchronism;

public class AudioSender
{
}
