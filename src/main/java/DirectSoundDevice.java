/*
 * Plays a stream of 16-bit stereo 44100 Hz samples through a DirectSound buffer. The constructor
 * needs a window for the cooperative level: the foreground or desktop window handle, or else the
 * given component or a zero-size frame. It then creates a 10240-byte buffer. start launches one
 * maximum-priority thread, which refills the buffer in ten 1024-byte blocks and waits before each
 * write until the play cursor leaves that block. Setting thread to null, through stop or at the
 * end of input, ends the loop and stops the buffer.
 */
import com.ms.directX.DSBufferDesc;
import com.ms.directX.DSCursors;
import com.ms.directX.DirectSound;
import com.ms.directX.DirectSoundBuffer;
import com.ms.directX.WaveFormatEx;
import com.ms.win32.User32;

import java.awt.Component;
import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;

final class DirectSoundDevice implements AudioDevice ,Runnable{
 private DirectSound ds;
 private int hWnd;
 private Component cmp;
 private DSCursors playcursor;
 private DirectSoundBuffer sb;
 private WaveFormatEx format;
 private volatile Thread thread;

 private InputStream inputStream;
 private byte[] buffer;
 
 /**
  * Clearing thread ends the run loop, which then stops the buffer.
  */
 public final void stop(){thread=null;} 
 public final boolean is16Bit(){return true;} 
 public DirectSoundDevice(InputStream is){this(is,null);}
 public DirectSoundDevice(InputStream is, Component cmp)
 {
  inputStream=is;
  this.cmp=cmp;
  ds = new DirectSound();
  getHWnd();
  if (hWnd!=0)
   ds.setCooperativeLevel(hWnd,2);
  else
   ds.setCooperativeLevel(getComponent(),2);
   
  format = new WaveFormatEx();
  format.bitsPerSample  = 16;
  format.channels 		= 2;
  format.blockAlign   	= 4;
  format.samplesPerSec 	= 44100;
  // 44100 frames of 4 bytes give 176400 bytes per second, so the 10240-byte buffer holds about 58
  // ms.
  format.avgBytesPerSec = 	format.samplesPerSec*format.blockAlign;
  format.formatTag 		= 1;
  format.extra 			= null;
  format.size 			= 0;
 
  DSBufferDesc bufferDesc = new DSBufferDesc();
  bufferDesc.flags 		= 16384;
  // The size must equal the ten 1024-byte blocks that run cycles through.
  bufferDesc.bufferBytes  = 10240;
 
  sb=ds.createSoundBuffer(bufferDesc,format); 
  playcursor=new DSCursors(); 
 
  buffer = new byte[10240];
 }

 private final int getHWnd()
 {
  // A nonzero handle is cached. If the foreground call fails or returns 0, the desktop window is
  // tried; 0 from both makes the constructor use a component instead.
  if (hWnd!=0) return hWnd;
  try{
   hWnd = User32.GetForegroundWindow();
  }catch (Exception e) {
   hWnd = 0;
  }
	
  if (hWnd!=0) return hWnd;
  try{
   hWnd = User32.GetDesktopWindow();	
  }catch (Exception e) {
   hWnd = 0;
  }
  return hWnd;
 }
 
 public final boolean isStereo(){return true;} 	
 public final int getSampleRate(){return 44100;} 
	
 public final Component getComponent(){
  if (cmp!=null)   	
   return cmp;
  else{
   cmp = new Frame();
   cmp.setSize(0,0);
   cmp.setVisible(true);
   cmp.validate();  
   return cmp;
  }
 }
 
 public final void start(){
  // The null check keeps repeated start calls from launching a second player thread.
  if (thread==null){
   thread=new Thread(this);
   thread.setPriority(Thread.MAX_PRIORITY);
   thread.start();
  }
 }
 
 public final void run(){
  sb.play(1);
  while(thread!=null)
  {
   int i=0;
   while(thread!=null)
   {
    // Short reads are gathered into the whole chunk; the end of the stream or an error stops.
    int n=0;
    try{
     n=inputStream.readNBytes(buffer, i*1024, 1024);
    }
    catch(IOException e){}
    // A short final block still goes through the wait and write below before the loop ends.
    if(n<1024)
     thread=null;
    do
    {
     sb.getCurrentPosition(playcursor); 
     // Waits in 5 ms steps while the play cursor is inside block i (for i=3, bytes 3072 to 4096),
     // so bytes still playing are never overwritten.
     if(playcursor.play>=i*1024 &&
        playcursor.play<=(i+1)*1024)
      try{Thread.sleep(5);}catch(InterruptedException e){}
     else
      break;
    }while(true);
    sb.writeBuffer(i*1024,1024,buffer,0);	
    // After block 9 the inner loop breaks and the outer loop starts again at block 0.
    if(++i>=10)
     break;
   }
  }
  sb.stop();
 } 
}
