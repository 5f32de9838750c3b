/*
 * Runs a one-at-a-time download queue for books and chapters and handles each result. Callers use
 * DownloadBinder to queue or cancel items and to register callbacks. A polling RefreshThread
 * starts a DownloadThread for the head of the queue whenever nothing is downloading. The thread
 * reports back through mDownloadHandler, which writes state, sizes and paths to the database and
 * shows toasts. For a finished book it also unpacks the zip, reads its metadata, fetches the
 * rights text and stores the cover. The volatile isDownloading flag is set by the polling thread
 * and cleared on every end event, and it is what keeps downloads serial.
 */
package com.open.openteach;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.open.openteach.entity.BookInfo;
import com.open.openteach.entity.Chapter;
import com.open.openteach.entity.DownloadInfo;
import com.open.openteach.parser.Book;
import com.open.openteach.parser.PullBook;
import com.open.openteach.utils.ConstantUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class DownloadService extends Service
{
		
   private DownloadBinder binder = new DownloadBinder();
   /**
    * Queue of items waiting to start; index 0 is the next one the RefreshThread takes.
    */
   private List<DownloadInfo> mDownloadInfos;
   private DataBaseAdapter mDataBaseAdapter;
   /**
    * Shared between the RefreshThread, which sets it, and the handler and deleteDownload, which
    * clear it. While it is true no new download starts.
    */
   private volatile boolean isDownloading = false;
   /**
    * Once set, the RefreshThread leaves its loop within about one polling interval.
    */
   private volatile boolean isStop = false;
   private DownloadInfo mDownloadingBook;
   private DownloadThread mDownloadingThread;
   private RefreshThread mRefreshThread;
   
   /**
    * Root folder on external storage; every book is unpacked into a subfolder named by its book
    * id.
    */
   private String appPath = Environment.getExternalStorageDirectory().getPath() + "/OpenTeach/Books/";

   @Override
   public void onCreate()
   {
      super.onCreate();
      mDataBaseAdapter = new DataBaseAdapter(this);
      mDownloadInfos = new ArrayList<DownloadInfo>();
      mRefreshThread = new RefreshThread();
      mRefreshThread.start();
      Log.i("LH","appPath = " + appPath);
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return binder;
   }

   public class DownloadBinder extends Binder
   {

      /**
       * Items equal to one already queued are ignored. A book not found in the database gets a
       * toast and is not queued. For a book the tag is its book id; any other item gets an empty
       * tag. The add-list callback runs before the item joins the queue.
       */
      public void addDownload(DownloadInfo downloadInfo)
      {
         if (!mDownloadInfos.contains(downloadInfo))
         {
            String tag = "";
            if (downloadInfo instanceof BookInfo)
            {
               BookInfo bookInfo = (BookInfo) downloadInfo;
               if (mDataBaseAdapter.getBookInfobyBookId(bookInfo.getBookId()) == null)
               {
                  Toast.makeText(DownloadService.this, getString(R.string.no_book_find), Toast.LENGTH_LONG)
                           .show();
                  return;
               }

               mDataBaseAdapter.updateBookDownloadState(bookInfo.getBookId(), ConstantUtil.BOOK_STATUS_WAIT_FOR_DOWNLOAD);
               tag = bookInfo.getBookId();
            }
            downloadInfo.setTag(tag);
            if (binder.onAddDownloadList != null)
            {
               binder.onAddDownloadList.addDownloadList(downloadInfo, tag);
            }
            mDownloadInfos.add(downloadInfo);
         }
      }

      public void deleteDownload(DownloadInfo downloadInfo)
      {
         // For a book, the database state is set to cancelled first, whether the item is running
         // or waiting.
         if (downloadInfo instanceof BookInfo)
         {
            mDataBaseAdapter.updateBookDownloadState(((BookInfo) downloadInfo).getBookId(),
                     ConstantUtil.BOOK_STATUS_CANCLE_DOWNLOAD);
         }
         // The running item has already left the queue, so it can only be stopped by signalling
         // its thread; clearing the flag lets the next item start on the next poll.
         if (ConstantUtil.BOOK_STATUS_DOWNLOADING == downloadInfo.getDownloadState() && mDownloadingThread != null)
         {
            mDownloadingThread.setStopThread(true);
            isDownloading = false;
            Log.e(ConstantUtil.TAG, "mDownloadingThread.interrupt()");
            return;
         }

         // A waiting item is matched by tag, and only the first match is removed. Returning right
         // away keeps the for-each loop from going on over the changed list.
         for (DownloadInfo info : mDownloadInfos)
         {
            if (downloadInfo.getTag().equals(info.getTag()))
            {
               mDownloadInfos.remove(info);
               return;
            }
         }
      }

      /**
       * True only when nothing waits in the queue and no download is running.
       */
      public boolean isDownloadComplete()
      {

         return mDownloadInfos.size() == 0 && !isDownloading;
      }

      public void setOnBeginDownload(OnBeginDownload onDownloadListener)
      {
         this.onBeginDownload = onDownloadListener;
      }

      public void setOnDownloadComplete(OnDownloadComplete onDownloadComplete)
      {
         this.onDownloadComplete = onDownloadComplete;
      }

      public void setOnProgressUpdate(OnProgressUpdate onProgressUpdate)
      {
         this.onProgressUpdate = onProgressUpdate;
      }

      public void setOnDownloadFailed(OnDownloadFailed onDownloadFailed)
      {
         this.onDownloadFailed = onDownloadFailed;
      }

      public void setOnAddDownloadList(OnAddDownloadList onAddDownloadList)
      {
         this.onAddDownloadList = onAddDownloadList;
      }

      /**
       * Public callback slots read by mDownloadHandler; each one is optional and skipped when
       * null.
       */
      public OnBeginDownload onBeginDownload;

      public OnDownloadComplete onDownloadComplete;

      public OnProgressUpdate onProgressUpdate;

      public OnDownloadFailed onDownloadFailed;

      public OnAddDownloadList onAddDownloadList;
   }

   /**
    * The callbacks take Object because either a BookInfo or a Chapter is passed to them.
    */
   public interface OnAddDownloadList
   {
      void addDownloadList(Object downloadInfo, String tag);
   }

   public interface OnBeginDownload
   {
      void onBeginDownload(Object downloadInfo);
   }

   public interface OnDownloadComplete
   {
      void onDownloadComplete(Object downloadInfo);
   }

   public interface OnProgressUpdate
   {
      void onProgressUpdate(Object downloadInfo, int progress);
   }

   public interface OnDownloadFailed
   {
      void onDownloadFailed(Object downloadInfo);
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      // The queue is emptied and the database is updated before the stop flags are set, so nothing
      // new is started during shutdown.
      mDownloadInfos.clear();
      mDataBaseAdapter.updateWaitingBooks();
      mDataBaseAdapter.updateWaitingChapters();
      isStop = true;
      if (mDownloadingThread != null)
      {
         mDownloadingThread.setStopThread(true);
      }
   }

   private class RefreshThread extends Thread
   {
      @Override
      public synchronized void run()
      {
         // Polls once a second. When the queue has items and nothing is running, it takes the
         // head, starts it and then removes it. downloadBook only starts a thread, so the item
         // leaves the queue while its download is still running.
         while (!isStop)
         {
            if (mDownloadInfos.size() > 0 && !isDownloading)
            {
               isDownloading = true;
               mDownloadingBook = mDownloadInfos.get(0);
               downloadBook(mDownloadingBook);
               mDownloadInfos.remove(0);
            }
            try
            {
               sleep(1000);
            } catch (InterruptedException e)
            {
               e.printStackTrace();
            }
         }
      }
   }

   private void downloadBook(DownloadInfo downloadInfo)
   {
	   // The listener wraps mDownloadHandler, so events from the worker thread come back as
	   // Messages handled on the handler's thread. The new thread is kept so it can be stopped
	   // later.
	   String urlString = downloadInfo.getRequestServerPath();
	   DownloadThread downloadThread = new DownloadThread(urlString, downloadInfo,
   				downloadInfo.getCookieInfo());
       downloadThread.setDownloadListener(new XmlDownloadListener(mDownloadHandler));
       downloadThread.start();
       mDownloadingThread = downloadThread;
   }
   
   /**
    * Built with the no-argument Handler constructor when the service object is created, so
    * messages run on the looper of the thread that constructs the service.
    */
   private Handler mDownloadHandler = new Handler()
   {
      public void handleMessage(Message msg)
      {
         // The type of msg.obj picks the book or chapter branch, and msg.what is the event code
         // from XmlDownloadListener.
         if (msg.obj instanceof BookInfo)
         {
        	 BookInfo textBook = (BookInfo) msg.obj;
            switch (msg.what)
            {
            	case XmlDownloadListener.DOWNLOAD_BEGIN:
	            	Log.e("ltt", "XmlDownloadListener.DOWNLOAD_BEGIN");
	            	if (textBook != null)
	                {
	                	Log.e("ltt", "mDownloadHandler fileSize--->" + textBook.getFileSize());
	                   // A reported size of 0 is not written, so an earlier stored size is kept.
	                   if (0 != textBook.getFileSize())
	                   {
	                      mDataBaseAdapter.updateBookFileSize(textBook.getBookId(),
	                    		  textBook.getFileSize());
	                   }
	                   mDataBaseAdapter.updateBookDownloadState(textBook.getBookId(),
	                            ConstantUtil.BOOK_STATUS_DOWNLOADING);
	                   if (binder.onBeginDownload != null)
	                   {
	                	   binder.onBeginDownload.onBeginDownload(textBook);
	                   }
	                }
	               break;
               	case XmlDownloadListener.DOWNLOADING:
               		if (textBook != null)
               		{
               			mDataBaseAdapter.updateBookDownloadSize(textBook.getBookId(), textBook.getDownloadSize());
               		}
               		break;
               	case XmlDownloadListener.PROGRESS_UPDATE:
               		if (textBook != null)
               		{
               			// For progress events arg1 carries the progress value passed on to the
               			// callback.
               			int progress = msg.arg1;
               			if (binder.onProgressUpdate != null)
               			{
               				binder.onProgressUpdate.onProgressUpdate(textBook, progress);
               			}
               		}
               		break;
               	case XmlDownloadListener.DOWNLOAD_FAIL:
               		Log.e("ltt", "XmlDownloadListener.DOWNLOAD_FAIL");
                	if (textBook != null)
                	{
                		mDataBaseAdapter.updateBookDownloadState(textBook.getBookId(), ConstantUtil.BOOK_STATUS_DOWNLOAD_FAILED);
                		isDownloading = false;
                		// If the message's object has no name, it is loaded from the database so
                		// the toast can name the book.
                		if(textBook.getBookName() == null){
                			BookInfo temp = mDataBaseAdapter.getBookInfobyBookId(textBook.getBookId());
                			if(temp != null){
                				textBook.setBookName(temp.getBookName());
                			}
                		}
                		Toast.makeText(DownloadService.this, (textBook.getBookName() == null? "" : textBook.getBookName()) + getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
                		// The object is marked failed before listeners run, so a listener that
                		// checks the state finds it failed.
                		textBook.setDownloadState(ConstantUtil.BOOK_STATUS_DOWNLOAD_FAILED);
                		if ( binder.onDownloadFailed != null)
                		{
                			binder.onDownloadFailed.onDownloadFailed(textBook);
                		}
                	}
                	break;
               	case XmlDownloadListener.DOWNLOAD_PAUSE:
               		Log.e("ltt", "XmlDownloadListener.DOWNLOAD_PAUSE");
                	if (textBook != null)
                	{
                		// Pause and stop write the same stopped state and the same toast, and
                		// neither calls a listener.
                		mDataBaseAdapter.updateBookDownloadState(textBook.getBookId(), ConstantUtil.BOOK_STATUS_DOWNLOAD_STOP);
                		isDownloading = false;
                		if(textBook.getBookName() == null){
                			BookInfo temp = mDataBaseAdapter.getBookInfobyBookId(textBook.getBookId());
                			if(temp != null){
                				textBook.setBookName(temp.getBookName());
                			}
                		}
                		Toast.makeText(DownloadService.this, (textBook.getBookName() == null? "" : textBook.getBookName()) + getString(R.string.download_stop), Toast.LENGTH_SHORT).show();
                	}
                	break;
               	case XmlDownloadListener.DOWNLOAD_STOP:
               		Log.e("ltt", "XmlDownloadListener.DOWNLOAD_STOP");
                	if (textBook != null)
                	{
                		mDataBaseAdapter.updateBookDownloadState(textBook.getBookId(), ConstantUtil.BOOK_STATUS_DOWNLOAD_STOP);
                		isDownloading = false;
                		if(textBook.getBookName() == null){
                			BookInfo temp = mDataBaseAdapter.getBookInfobyBookId(textBook.getBookId());
                			if(temp != null){
                				textBook.setBookName(temp.getBookName());
                			}
                		}
                		Toast.makeText(DownloadService.this, (textBook.getBookName() == null? "" : textBook.getBookName()) + getString(R.string.download_stop), Toast.LENGTH_SHORT).show();
                	}
                	break;
               	case XmlDownloadListener.DOWNLOAD_FILE_NOT_EXIST:
               		Log.e("ltt", "XmlDownloadListener.DOWNLOAD_FILE_NOT_EXIST");
               		if (textBook != null)
               		{
               			// Saved as failed like a download failure, but the object's own state is
               			// left unchanged and no failure listener is called.
               			mDataBaseAdapter.updateBookDownloadState(textBook.getBookId(), ConstantUtil.BOOK_STATUS_DOWNLOAD_FAILED);
               			isDownloading = false;
               			if(textBook.getBookName() == null){
               				BookInfo temp = mDataBaseAdapter.getBookInfobyBookId(textBook.getBookId());
               				if(temp != null){
               					textBook.setBookName(temp.getBookName());
               				}
               			}
               			Toast.makeText(DownloadService.this, getString(R.string.download_file_not_exist), Toast.LENGTH_SHORT).show();
               		}
               		break;
               	case XmlDownloadListener.DOWNLOAD_COMPLETE:
               		Log.e("ltt", "XmlDownloadListener.DOWNLOAD_COMPLETE");
               		if (textBook != null)
               		{
               			mDataBaseAdapter.updateBookDownloadState(textBook.getBookId(), ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD);
               			isDownloading = false;
               			if(textBook.getBookName() == null){
               				BookInfo temp = mDataBaseAdapter.getBookInfobyBookId(textBook.getBookId());
               				if(temp != null){
               					textBook.setBookName(temp.getBookName());
               				}
               			}
               			// The downloaded package is expected at <root>/<bookId>/<bookId>.zip and
               			// is unpacked into <root>/<bookId>.
               			File file = new File(appPath + textBook.getBookId() + "/" + textBook.getBookId() + ".zip");
               			// A book from the box arrives as its own file, with no package to unpack.
               			boolean unzipped = !file.exists();
                        try {
							unzipFile(file,appPath+textBook.getBookId());
							unzipped = true;
							Log.i("LH","file = "  + file + "," + appPath + textBook.getBookId());
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						} catch (ZipException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
                        // The zip is deleted in every case, including after a failed extraction.
                        file.delete();
                        if (!unzipped)
                        {
                        	// 解压失败：按下载失败处理（108），再次下载时从头开始
                        	mDataBaseAdapter.updateBookDownloadSize(textBook.getBookId(), 0);
                        	// The failure branch runs at once, in this same call; the stored
                        	// downloaded size is reset to 0 first.
                        	handleMessage(obtainMessage(XmlDownloadListener.DOWNLOAD_FAIL, textBook));
                        	break;
                        }
               			Toast.makeText(DownloadService.this, (textBook.getBookName() == null? "" : textBook.getBookName()) + getString(R.string.download_finish), Toast.LENGTH_SHORT).show();
                        
                
                        String filepath = appPath + textBook.getBookId();
                        try {
                            // Every Book read from __meta.xml updates the stored name and file
                            // path, then fetches the rights text and writes it to <bookname>.xml
                            // in the book folder. The name is read back from the database after
                            // the update. An exception anywhere skips the remaining entries, but
                            // the cover and the completion callback still follow.
                            List<Book> books = PullBook.findAll(appPath + textBook.getBookId()+ "/__meta.xml");
                            for (Book book : books) {
                            	String bookname = book.getBookname();
                            	Log.i("lh","BookName = " + bookname);
                            	// 数据库中书名和文件名对应 
                            	mDataBaseAdapter.updateBookName(textBook.getBookId(), bookname);
                            	BookInfo temp = mDataBaseAdapter.getBookInfobyBookId(textBook.getBookId());
                            	textBook.setBookName(temp.getBookName());
                            	
                            	String filename = book.getFilename();
                            	Log.i("lh","filename = " + filename);
                            	textBook.setFilePath(filepath + File.separator + filename);
                            	mDataBaseAdapter.updateBookFilePath(textBook.getBookId(),textBook.getFilePath());
                            	Log.i("LH","FilePath = " + textBook.getFilePath());
                            	
                            	//下载book的drm文件到Textbook目录
                            	String DRMfile = downloadDRM(textBook.getBookId());
                                Log.i("lh","lh-file" + DRMfile);
                                createDRM(textBook.getBookId(),bookname);
                                OutputDRM(textBook.getBookId(),DRMfile,bookname);
                            	
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        
                        
                        // thumbnail
                        String imgpath = appPath+ textBook.getBookId() + "/__cover.jpg";
						// The cover image is stored only if the package contained __cover.jpg.
						if (new File(imgpath).exists()) {
							Bitmap bm = BitmapFactory.decodeFile(imgpath);
							mDataBaseAdapter.updateBookThumb(textBook.getBookId(), bm);
						}
						
	                    // The object is marked as downloaded before listeners run, so a state
	                    // check in a listener sees it as done.
	                    textBook.setDownloadState(ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD);
	                    if (binder.onDownloadComplete != null)
	                    {
	                    	binder.onDownloadComplete.onDownloadComplete(textBook);
	                    }
               		}
               	 	break;
               	default:
                   break;
            }

         } else if (msg.obj instanceof Chapter)
         {
            // 章节下载：与图书相同地更新状态并通知页面，结束后队列继续
            Chapter chapter = (Chapter) msg.obj;
            String bookId = chapter.getBookId(), chapterId = chapter.getChapterId();
            switch (msg.what)
            {
               case XmlDownloadListener.DOWNLOAD_BEGIN:
                  // Unlike the book branch, a chapter's file size is stored even when it is 0.
                  mDataBaseAdapter.updateChapterFileSize(bookId, chapterId, chapter.getFileSize());
                  mDataBaseAdapter.updateChapterDownloadState(bookId, chapterId, ConstantUtil.BOOK_STATUS_DOWNLOADING);
                  if (binder.onBeginDownload != null)
                  {
                     binder.onBeginDownload.onBeginDownload(chapter);
                  }
                  break;
               case XmlDownloadListener.DOWNLOADING:
                  mDataBaseAdapter.updateChapterDownloadSize(bookId, chapterId, chapter.getDownloadSize());
                  break;
               case XmlDownloadListener.PROGRESS_UPDATE:
                  if (binder.onProgressUpdate != null)
                  {
                     binder.onProgressUpdate.onProgressUpdate(chapter, msg.arg1);
                  }
                  break;
               case XmlDownloadListener.DOWNLOAD_PAUSE:
               // Pause and stop fall through to the same handling, as do failure and
               // file-not-found below. Here, unlike for books, the failure listener is called in
               // both cases.
               case XmlDownloadListener.DOWNLOAD_STOP:
                  mDataBaseAdapter.updateChapterDownloadState(bookId, chapterId, ConstantUtil.BOOK_STATUS_DOWNLOAD_STOP);
                  isDownloading = false;
                  Toast.makeText(DownloadService.this, getString(R.string.download_stop), Toast.LENGTH_SHORT).show();
                  break;
               case XmlDownloadListener.DOWNLOAD_FAIL:
               case XmlDownloadListener.DOWNLOAD_FILE_NOT_EXIST:
                  mDataBaseAdapter.updateChapterDownloadState(bookId, chapterId, ConstantUtil.BOOK_STATUS_DOWNLOAD_FAILED);
                  isDownloading = false;
                  Toast.makeText(DownloadService.this, getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
                  if (binder.onDownloadFailed != null)
                  {
                     binder.onDownloadFailed.onDownloadFailed(chapter);
                  }
                  break;
               case XmlDownloadListener.DOWNLOAD_COMPLETE:
                  // A chapter is not unpacked; the file path from the message is stored as it is.
                  mDataBaseAdapter.updateChapterFilePath(bookId, chapterId, chapter.getFilePath());
                  mDataBaseAdapter.updateChapterDownloadState(bookId, chapterId, ConstantUtil.BOOK_STATUS_ALREADY_DOWNLOAD);
                  isDownloading = false;
                  Toast.makeText(DownloadService.this, getString(R.string.download_finish), Toast.LENGTH_SHORT).show();
                  if (binder.onDownloadComplete != null)
                  {
                     binder.onDownloadComplete.onDownloadComplete(chapter);
                  }
                  break;
            }
         } else
         {
            // Any other payload is shown as a toast of its string form.
            Toast.makeText(DownloadService.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
         }
      };
   };
   
   
   /**
    * Opens the zip with GBK for entry names, then writes each entry under outPathDir and creates
    * folders as needed. If any entry's path is outside outPathDir once made canonical, the archive
    * is closed and an IOException is thrown. All exceptions go back to the caller.
    */
   public void unzipFile(File zipFileDir,String outPathDir) throws IOException,FileNotFoundException,ZipException{   
       ZipFile zipFile = new ZipFile(zipFileDir, "GBK");  
       File baseDir = new File(outPathDir).getCanonicalFile();
       Enumeration entries = zipFile.getEntries();   
       while(entries.hasMoreElements()) {    
           ZipEntry zipEntry = (ZipEntry)entries.nextElement();    
           String entryName = zipEntry.getName();    
           String path = outPathDir + "/" + entryName ;    
           File target = new File(path).getCanonicalFile();
           // Example: with base /sd/OpenTeach/Books/42, the entry ../x resolves to
           // /sd/OpenTeach/Books/x and is rejected. Adding the separator to the prefix also
           // rejects /sd/OpenTeach/Books/42abc.
           if (!target.equals(baseDir)
                   && !target.getPath().startsWith(baseDir.getPath() + File.separator)) {
               zipFile.close();
               throw new IOException("Zip entry outside target directory: " + entryName);
           }
           if(zipEntry.isDirectory()) {     
               File decompressDirFile = new File(path);   
               if(!decompressDirFile.exists()) {    
                   decompressDirFile.mkdirs();    
               }else{     
                   continue;     
               }    
           }else{               
               // path always holds the "/" added above, so lastIndexOf never returns -1 here.
               String fileDir = path.substring(0, path.lastIndexOf("/"));        
               File fileDirFile = new File(fileDir);       
               if(!fileDirFile.exists()) {     
                   fileDirFile.mkdirs();     
               }     
               BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outPathDir + "/" +entryName));   
               BufferedInputStream bi = new BufferedInputStream(zipFile.getInputStream(zipEntry));  
               // Copies in 1024-byte chunks until read returns -1.
               byte[] readContent = new byte[1024];
               int readCount = bi.read(readContent);  
               while(readCount != -1) {     
                   bos.write(readContent, 0, readCount);   
                   readCount = bi.read(readContent);     
               }     
               bos.close();    
               bi.close();
           }    
       } 
       zipFile.close();    
   }
           
   private void createDRM(String bookid,String bookname){
       File DRMfile = new File(appPath + bookid,bookname + ".xml");
       Log.i("LH","DRMfile = " + DRMfile);
       try {
           if (!DRMfile.exists()) {
               // Creates an empty file only when it is absent; OutputDRM then writes over it.
               DRMfile.createNewFile();
           }

       } catch (Exception e) {
           e.printStackTrace();
       }
   }
           
   private void OutputDRM(String bookid,String DRMfile,String bookname) {

       String DRMpath = appPath + bookid + "/" + bookname + ".xml"; 
       
       Log.i("LH","DRMpath = " + DRMpath);

       try {

           FileOutputStream outputStream = new FileOutputStream(DRMpath);

           // If downloadDRM returned null, getBytes throws a NullPointerException that the catch
           // below takes, and the empty file from createDRM remains.
           outputStream.write(DRMfile.getBytes());

           outputStream.flush();

           outputStream.close();

       } catch (Exception e) {

           e.printStackTrace();

       }

   }

   private String downloadDRM(String bookId) {
       String DRM = null  ;
       // Server address and port come from MyApplication; the book id goes in the query string.
       String uri = "http://" + MyApplication.Ip + ":" + MyApplication.Port + "/downloadRights.whtml?bookId=" + bookId;
  
       HttpGet get = new HttpGet(uri); // 下载请求
       try {
           // 客户端
           HttpClient client = new DefaultHttpClient();
           // The request sends the id from getUUID and the current session id as cookies.
           String cookies = "deviceid=" + getUUID() + ";" + "sessionId="
                   + MyApplication.SessionID;
           get.setHeader("cookie", cookies);
           get.setHeader("Content-Type", "application/json");

           // 响应
           HttpResponse resp = client.execute(get);
           HttpEntity entity = resp.getEntity();
           // 接受下载数据
           
           if (resp.getStatusLine().getStatusCode() == 200) {
               DRM =  EntityUtils.toString(entity, "utf-8");
           }

       } catch (Exception e) {

       }
       return DRM;
   }
   
   public String getUUID() {
       final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
       final String tmDevice, tmSerial, androidId;
       // Concatenating with "" turns a null value into the text "null", so hashCode never gets a
       // null.
       tmDevice = "" + tm.getDeviceId();
       tmSerial = "" + tm.getSimSerialNumber();
       androidId = "" + android.provider.Settings.Secure.getString(
               getContentResolver(),
               android.provider.Settings.Secure.ANDROID_ID);
       // The high half of the UUID is the ANDROID_ID hash. The low half is the device id hash
       // shifted left 32 bits, OR-ed with the SIM serial hash.
       java.util.UUID deviceUUID = new java.util.UUID(androidId.hashCode(),
               ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
       return deviceUUID.toString();
   }
}
