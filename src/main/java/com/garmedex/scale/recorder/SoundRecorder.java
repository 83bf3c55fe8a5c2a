/*
 * Records microphone audio as AMR into files under FileUtil.SOUND_PATH using one MediaRecorder
 * held in a field. start(String) builds and starts it, pause and start() suspend and resume it,
 * and stop releases and clears it so the next start builds a new one. The level methods all call
 * getMaxAmplitude, which reports the peak since its previous call, so calling them together splits
 * the peaks.
 */
package com.garmedex.scale.recorder;

import android.media.MediaRecorder;
import android.os.Environment;

import com.garmedex.scale.tools.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录音工具
 *
 */
public class SoundRecorder {
	/**录音时间限制(毫秒数) 60秒*/
	public static final int MAX_LENGTH = 1000*60;
	/** 滤波平滑因子 */
	private static final double EMA_FILTER = 0.6;  
  private MediaRecorder mRecorder=null;
  private double mEMA = 0.0;
  int BASE = 600;

  public void start(String fileTitle) {
	  File file = new File(FileUtil.SOUND_PATH);
	  if(!file.exists()){
		  file.mkdir();
	  }
	  // A null or empty title becomes the current local time as yyyyMMddHHmmss plus .amr.
	  if(fileTitle==null||fileTitle.equals("")){
		  SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	      String fileName = sdf.format(new Date(System.currentTimeMillis()));
	      fileName += ".amr";
	      fileTitle = fileName;
	  }
	  String status = Environment.getExternalStorageState();
	  // Without mounted external storage it returns quietly and records nothing.
	  if (!status.equals(Environment.MEDIA_MOUNTED)) {
		  return;
	  }
	  if (mRecorder == null) {
		  mRecorder = new MediaRecorder();
		  mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		  mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		  mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		  mRecorder.setOutputFile(FileUtil.SOUND_PATH + "/" + fileTitle);
		  mRecorder.setMaxDuration(MAX_LENGTH);  
	  }
	  try {
		  mRecorder.prepare();
		  mRecorder.start();
	      mEMA = 0.0;
	  } catch (IllegalStateException e) {
		  System.out.print(e.getMessage());
		  mRecorder.release();
		  mRecorder = null;
	  } catch (IOException e) {
		  System.out.print(e.getMessage());
		  mRecorder.release();
		  mRecorder = null;
	  }
  }
  
  public void stop() {
	 if (mRecorder != null) {
	   mRecorder.stop();
	   mRecorder.release();
	   mRecorder = null;
	 }
  }
  
  /** pause and the no-argument start pause and resume the running recording (Android 7.0 and later). */
  public void pause(){
	  if(mRecorder!=null){
		  mRecorder.pause();
	  }
  }
  public void start(){
	  if(mRecorder!=null){
		  mRecorder.resume();
	  }
  }

  public int getlevel() {  
	  int level=1;
	  if (mRecorder != null)  
	  {  
		  // Integer ratio; e.g. peak 32767 gives 54, 20·log10(54)≈34.6 truncates to 34, 34/6 = 5,
		  // level 6; a ratio up to 1 yields level 1.
		  int ratio = mRecorder.getMaxAmplitude() / BASE;  
		  level = 1;  
		  if (ratio > 1)  
		  level = (int) (20 * Math.log10(ratio));
		  level = level/6;
		  level = 1+level;
	  }  
	  return level;  
  }  
  public double getAmplitude() {  
	  if (mRecorder != null)  
		  return (mRecorder.getMaxAmplitude() / 270.0);  
	  else  
		  return 0;  
  }  
  
  public double getAmplitudeEMA() {  
	  double amp = getAmplitude();  
	  // Weights the newest reading 0.6: starting from 0, two readings of 10 give 6, then 8.4.
	  mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;  
	  return mEMA;  
  }  
  
	public void delete(String fileTitle){
		File file = new File(FileUtil.SOUND_PATH+"/"+fileTitle);
		if(file.exists()){
			file.delete();
		}
	}
	public String getCachePath(){
		return FileUtil.SOUND_PATH;
	}
}
