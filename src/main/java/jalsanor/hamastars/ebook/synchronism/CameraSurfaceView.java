// Stand-in: the camera preview for the video stream is not rebuilt; the app only declares a
// field of this type.
package jalsanor.hamastars.ebook.synchronism;

public class CameraSurfaceView
{
}
