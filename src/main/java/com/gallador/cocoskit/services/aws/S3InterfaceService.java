/*
 * Bridges native code to Amazon S3. Each public request method builds an SDK request, then starts
 * an AsyncTask on the thread pool from the UI thread, and the task's onPostExecute passes the
 * outcome to a native report method on the GL thread, keyed by the caller's requestId. Clients are
 * stored per bucket name, so credentials for a bucket must be set before any request on it, or the
 * task reports failure without contacting S3. All clients share the time offset in
 * clientDriftFromRealTime, applied both when a client is built and when the drift changes.
 */
package com.gallador.cocoskit.services.aws;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.gallador.ogk.Service;
import com.gallador.ogk.ThreadHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("NewApi") public class S3InterfaceService extends Service
{
  static final String LOG_TAG = "S3InterfaceService";
  /**
   * Result codes handed to the native report methods. ERROR_NONE means success, and the others
   * come from convertAmazonErrorCodeToResultCode or from each task's null checks.
   */
  static final int ERROR_NONE = 0;
  static final int ERROR_UNKNOWN = 1;
  static final int ERROR_NOCREDENTIALS = 2;
  static final int ERROR_INVALIDCREDENTIALS = 3;
  static final int ERROR_FILENOTFOUND = 4;
  static final int ERROR_FILENOTMODIFIED = 5;

  /**
   * One client per bucket name, replaced whenever credentials for that name are set again. Reads
   * happen on pool threads in doInBackground, and Hashtable synchronizes each call.
   */
  Hashtable<String, AmazonS3Client> mapBucketToClients;
  /**
   * Set by the constructor, so getInstance returns the most recently constructed service, or null
   * before any is built.
   */
  static S3InterfaceService instance;
  /**
   * Seconds of clock offset passed to every client through setTimeOffset. It is zero until
   * setClientDriftFromRealTime runs.
   */
  int clientDriftFromRealTime;

  public static S3InterfaceService getInstance()
  {
    return instance;
  }

  public S3InterfaceService()
  {
    mapBucketToClients = new Hashtable<String, AmazonS3Client>();
    instance = this;
  }

  /**
   * Decrypts data with AES in CBC mode and PKCS7 padding under the given key and 16-byte iv, and
   * the key length selects the AES size. Any crypto exception is logged or printed and becomes a
   * null return, which the caller treats as failure.
   */
  byte[] AES_CBC_256B(byte[] data, byte[] key, byte[] iv)
  {
    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
    SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
      cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
      return cipher.doFinal(data);
    } catch (NoSuchAlgorithmException e) {
      Log.e(LOG_TAG, "decrypt, NoSuchAlgorithmException" + e.toString());
    } catch (NoSuchPaddingException e) {
      Log.e(LOG_TAG, "decrypt, NoSuchPaddingException" + e.toString());
    } catch (InvalidKeyException e) {
      Log.e(LOG_TAG, "decrypt, InvalidKeyException" + e.toString());
    } catch (InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    } catch (IllegalBlockSizeException e) {
      e.printStackTrace();
    } catch (BadPaddingException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Returns null when no credentials were set for the bucket, and every task checks for this
   * before calling S3.
   */
  AmazonS3Client getClientForBucket(String bucket)
  {
    return mapBucketToClients.get(bucket);
  }

  /**
   * Downloads an object into memory. A non-empty etag adds an If-None-Match constraint so an
   * unchanged object yields ERROR_FILENOTMODIFIED. The etag must not be null, since isEmpty is
   * called on it. The result arrives later through reportGetObjectResult with the same requestId.
   */
  public void getObject(final int requestId, String bucketName, String key, String etag)
  {
    final GetObjectRequest request = new GetObjectRequest(bucketName, key);
    if (!etag.isEmpty())
    {
      request.withNonmatchingETagConstraint(etag);
    }

    final GetObjectTask task = new GetObjectTask(requestId);

    // AsyncTask has to be started on the UI thread, so the start is posted there.
    // THREAD_POOL_EXECUTOR lets several requests run at once instead of queuing one after another.
    ThreadHelper.callOnUIThread(new Runnable() {
      @Override
      public void run() {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
      }
    });
  }

  native public void reportGetObjectResult(int requestId, int errorCode, byte[] data, String contentType, long modified, String etag);

  /**
   * The defaults describe an empty success. data is never null, because readAllBytes always
   * returns an array, so the native side gets a byte array even on errors.
   */
  class S3GetResult
  {
    public int errorCode = ERROR_NONE;
    public byte[] data = new byte[0];
    public String contentType = null;
    public long modified = 0;
    public String etag = null;
  }

  class GetObjectTask extends AsyncTask<GetObjectRequest, Void, S3GetResult>
  {
    int requestId;

    public GetObjectTask(int requestId_)
    {
      requestId = requestId_;
    }


    /**
     * Copies the stream in 8192-byte chunks until read returns -1, then closes it. Any failure is
     * rethrown as AmazonClientException, so doInBackground maps it to ERROR_UNKNOWN.
     */
    public byte[] readAllBytes(InputStream inputStream) {
      final int bufLen = 8192;
      byte[] buf = new byte[bufLen];
      int readLen;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      try {
        while ((readLen = inputStream.read(buf, 0, buf.length)) != -1) {
          bos.write(buf, 0, readLen);
        }
        bos.flush();
        inputStream.close();
      } catch(Exception e) {
        Log.e(LOG_TAG, "readAllBytes", e);
        throw new AmazonClientException("Reading the object failed", e);
      }

      return bos.toByteArray();
    }

    @Override
    protected S3GetResult doInBackground(GetObjectRequest... requests)
    {
      S3GetResult result = new S3GetResult();

      // Only the first request is used, and getObject always passes exactly one.
      GetObjectRequest request = requests[0];

      String bucketName = request.getBucketName();
      AmazonS3Client client = getClientForBucket(bucketName);

      // A missing client means no credentials were set for this bucket, so S3 is not contacted.
      if (client == null)
      {
        result.errorCode = ERROR_NOCREDENTIALS;
        return result;
      }

      try
      {
        S3Object o = client.getObject(request);
        // The SDK gives null when S3 answers 304: the object still has the etag asked about.
        if (o == null)
        {
          result.errorCode = ERROR_FILENOTMODIFIED;
          return result;
        }

        result.data = readAllBytes(o.getObjectContent());
        result.contentType = o.getObjectMetadata().getContentType();
        // Milliseconds are divided by 1000 with integer division, so 5123 ms is reported as 5
        // seconds.
        result.modified = o.getObjectMetadata().getLastModified().getTime() / 1000;
        result.etag = o.getObjectMetadata ().getETag();

        // A second check: if the returned etag still matches a constraint etag, the downloaded
        // data is kept but the result is flagged ERROR_FILENOTMODIFIED.
        if (request.getNonmatchingETagConstraints().contains(result.etag))
        {
          result.errorCode = ERROR_FILENOTMODIFIED;
          Log.e(LOG_TAG, String.format("GetObject %s file matches etag", request.getKey()));
        }
      }
      catch (AmazonS3Exception ex)
      {
        // Status 403 or 404 becomes ERROR_FILENOTFOUND without logging. Only other statuses, which
        // map to ERROR_UNKNOWN, are logged.
        result.errorCode = convertAmazonErrorCodeToResultCode(ex.getStatusCode());
        if (result.errorCode == ERROR_UNKNOWN)
        {
          Log.e(LOG_TAG, "GetObjectTask", ex);
        }
      }
      catch (AmazonClientException ex)
      {
        // Network failures and stream read failures rethrown by readAllBytes end up here.
        result.errorCode = ERROR_UNKNOWN;
        Log.e(LOG_TAG, "GetObjectTask", ex);
      }
      return result;
    }

    @Override
    protected void onPostExecute(final S3GetResult result) {

      // onPostExecute runs on the UI thread, and the native report is posted on from there so the
      // native callback runs on the GL thread.
      ThreadHelper.callOnGLThread(new Runnable() {
        @Override
        public void run() {
        reportGetObjectResult(requestId, result.errorCode, result.data, result.contentType, result.modified, result.etag);
      }});
    }
  }

  native public void reportGetObjectMetadataResult(int requestId, int errorCode, long updated, String etag, long sizeBytes);

  /**
   * Fetches only the object's metadata, and the answer comes back through
   * reportGetObjectMetadataResult.
   */
  public void getObjectMetadata(final int requestId, String bucketName, String key)
  {
    final GetObjectMetadataRequest request = new GetObjectMetadataRequest(bucketName, key);

    final GetObjectMetadataTask task = new GetObjectMetadataTask(requestId);
    ThreadHelper.callOnUIThread(new Runnable() {
      @Override
      public void run() {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
      }
    });
  }

  /**
   * Maps an HTTP status from S3 to a result code. For example, 404 gives 4 (ERROR_FILENOTFOUND)
   * and 500 gives 1 (ERROR_UNKNOWN).
   */
  static int convertAmazonErrorCodeToResultCode(int amazonErrorCode)
  {
    switch (amazonErrorCode)
    {
      case 403:
      case 404:
        return ERROR_FILENOTFOUND;
      default:
        return ERROR_UNKNOWN;
    }
  }

  class GetObjectMetadataTask extends AsyncTask<GetObjectMetadataRequest, Void, ObjectMetadata>
  {
    int requestId;

    public GetObjectMetadataTask(int requestId_)
    {
      requestId = requestId_;
    }

    @Override
    protected ObjectMetadata doInBackground(GetObjectMetadataRequest... requests)
    {
      // The result stays null for a missing client or any exception, and onPostExecute cannot tell
      // these cases apart.
      ObjectMetadata objectMetadata = null;
      try
      {
        GetObjectMetadataRequest request = requests[0];
        String bucketName = request.getBucketName();
        AmazonS3Client client = getClientForBucket(bucketName);

        if (client == null)
        {
          return null;
        }

        objectMetadata = client.getObjectMetadata(request);
      }
      catch (Exception ime)
      {
        Log.e(LOG_TAG, "GetObjectMetadataTask", ime);
      }

      return objectMetadata;
    }

    @Override
    protected void onPostExecute(ObjectMetadata objectMetadata)
    {
      // Null metadata is reported as ERROR_FILENOTFOUND whatever the cause, including no client or
      // a network error. The other fields then fall back to 0 and an empty etag.
      final int errorCode = objectMetadata != null ? ERROR_NONE : ERROR_FILENOTFOUND;
      final long modified = objectMetadata != null ?
        objectMetadata.getLastModified().getTime() / 1000 : 0;
      final String etag = objectMetadata != null ? objectMetadata.getETag() : "";
      final long sizeBytes= objectMetadata != null ? objectMetadata.getContentLength() : 0;

      ThreadHelper.callOnGLThread(new Runnable() {
        @Override
        public void run() {
          reportGetObjectMetadataResult(requestId, errorCode, modified, etag, sizeBytes);
        }});
    }
  }

  /**
   * Streams an object straight into the file at path and reports its metadata. It uses the same
   * null-means-failure mapping as GetObjectMetadataTask.
   */
  class GetObjectToFileTask extends AsyncTask<GetObjectRequest, Void, ObjectMetadata>
  {
    int requestId;
    String path;

    public GetObjectToFileTask(int requestId_, String path_)
    {
      requestId = requestId_;
      path = path_;
    }

    @Override
    protected ObjectMetadata doInBackground(GetObjectRequest... requests)
    {
      ObjectMetadata o = null;
      try
      {
        GetObjectRequest request = requests[0];

        String bucketName = request.getBucketName();
        AmazonS3Client client = getClientForBucket(bucketName);

        if (client == null) {
          return null;
        }

        File file = new File(path);
        // The parent directories and the file are created before the download so the SDK can write
        // to the path. A path without a parent directory makes getParentFile return null, and that
        // exception is caught below and reported as a failure.
        file.getParentFile().mkdirs();
        file.createNewFile();
        o = client.getObject(request, file);
      }
      catch (Exception ime)
      {
        Log.e(LOG_TAG, "GetObjectToFileTask", ime);
      }

      return o;
    }

    @Override
    protected void onPostExecute(ObjectMetadata objectMetadata)
    {
      // Any null metadata, whether from no client or an exception, is reported as
      // ERROR_FILENOTFOUND with zero time and size.
      final int errorCode = objectMetadata != null ? ERROR_NONE : ERROR_FILENOTFOUND;
      final long modified = objectMetadata != null ?
        objectMetadata.getLastModified().getTime() / 1000 : 0;
      final String etag = objectMetadata != null ? objectMetadata.getETag() : "";
      final long sizeBytes = objectMetadata != null ? objectMetadata.getContentLength() : 0;
      ThreadHelper.callOnGLThread(new Runnable() {
        @Override
        public void run() {
          reportGetObjectToFileResult(requestId, errorCode, modified, etag, sizeBytes);
        }});
    }
  }

  /**
   * Downloads an object to filename, reporting progress during the transfer and one final result
   * at the end, both keyed by requestId.
   */
  public void getObjectToFile(final int requestId, String bucketName, String key, String filename)
  {
    final GetObjectRequest request = new GetObjectRequest(bucketName, key);
    // Each event's byte count is an increment rather than a total. For example, three events of
    // 8192 bytes mean 24576 bytes received so far.
    request.setGeneralProgressListener(new ProgressListener() {
      @Override
      public void progressChanged(ProgressEvent progressEvent) {
        final long additionalBytes = progressEvent.getBytesTransferred();
        ThreadHelper.callOnGLThread(new Runnable() {
          @Override
          public void run() {
            reportGetObjectToFileProgress(requestId, additionalBytes);
          }});
      }
    });

    final GetObjectToFileTask task = new GetObjectToFileTask(requestId, filename);
    ThreadHelper.callOnUIThread(new Runnable() {
      @Override
      public void run() {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }});
  }

  native public void reportGetObjectToFileProgress(int requestId, long additionalBytes);
  native public void reportGetObjectToFileResult(int requestId, int errorCode, long modified, String etag, long sizeBytes);

  /**
   * Uploads bytes from memory. The content length is taken from the array so the SDK knows the
   * size before sending, and bytes must not be null.
   */
  public void putObject(final int requestId, String bucketName, String key, byte [] bytes, String contentType)
  {
    ObjectMetadata metadata = new ObjectMetadata();
    metadata.setContentType(contentType);
    metadata.setContentLength(bytes.length);

    ByteArrayInputStream is = new ByteArrayInputStream(bytes);

    final PutObjectRequest request = new PutObjectRequest(bucketName, key, is, metadata);
    final PutObjectTask task = new PutObjectTask(requestId);

    ThreadHelper.callOnUIThread(new Runnable() {
      @Override
      public void run() {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }});
  }

  class PutObjectTask extends AsyncTask<PutObjectRequest, Void, PutObjectResult>
  {
    int requestId;
    /**
     * Both fields are written in doInBackground and read in onPostExecute, and AsyncTask makes
     * those writes visible there.
     */
    long sizeBytes = 0;
    long started = 0;

    PutObjectTask(int requestId_)
    {
      requestId = requestId_;
    }

    @Override
    protected PutObjectResult doInBackground(PutObjectRequest... requests)
    {
      PutObjectResult result = null;
      try
      {
        // The upload start time in milliseconds by the device clock. This is what is reported as
        // updated on success.
        started = new Date().getTime();
        PutObjectRequest request = requests[0];
        sizeBytes = request.getMetadata().getContentLength();
        String bucketName = request.getBucketName();
        AmazonS3Client client = getClientForBucket(bucketName);

        if (client == null)
        {
          return result;
        }

        result = client.putObject(request);
      }
      catch (Exception ime)
      {
        Log.e(LOG_TAG, "PutObjectTask", ime);
      }
      return result;
    }

    @Override
    protected void onPostExecute(PutObjectResult r)
    {
      final int requestId_ = requestId;
      // Success only when S3 returned a result. On failure updated is 0, while sizeBytes keeps the
      // requested size if it was read before the failure. updated is in milliseconds, unlike the
      // seconds in the other reports.
      final int errorCode = r != null ? ERROR_NONE : ERROR_UNKNOWN;
      final String etag = r != null ? r.getETag() : "";
      final long current = r != null ? started : 0;
      final long sizeBytes_ = sizeBytes;
      ThreadHelper.callOnGLThread(new Runnable() {
        @Override
        public void run() {
        reportPutObjectResult(requestId_, errorCode, current, etag, sizeBytes_);
      }});
    }
  }

  native public void reportPutObjectResult(int requestId, int errorCode, long updated, String etag, long sizeBytes);

  /**
   * Builds a fresh client for the bucket with fixed credentials and the current drift, replacing
   * any client already mapped to that name. A task that already fetched the old client keeps using
   * it.
   */
  void setCredentialsForBucket(String bucketName, AWSCredentials credentials)
  {
    ClientConfiguration clientConfiguration = new ClientConfiguration();
    StaticCredentialsProvider scp = new StaticCredentialsProvider(credentials);

    AmazonS3Client client = new AmazonS3Client(scp, clientConfiguration);
    client.setTimeOffset(clientDriftFromRealTime);
    mapBucketToClients.put(bucketName, client);
  }

  /**
   * Updates the offset used for new clients and for every client already built, so later signed
   * requests from all buckets use the new drift.
   */
  void setClientDriftFromRealTime(int clientDriftFromRealTimeInSeconds)
  {
    clientDriftFromRealTime = clientDriftFromRealTimeInSeconds;
    for (AmazonS3Client client : mapBucketToClients.values()) {
      client.setTimeOffset(clientDriftFromRealTime);
    }

    Log.d(LOG_TAG, String.format("Adjusting time drift to %d", clientDriftFromRealTime));
  }

  /**
   * Long-lived key pair without a session token.
   */
  public void setPublicCredentialsForBucket(String bucketName, String key, String secret)
  {
    setCredentialsForBucket(bucketName, new BasicAWSCredentials(key, secret));
  }

  /**
   * Temporary credentials that also carry a session token.
   */
  public void setUserCredentialsForBucket(String bucketName, String key, String secret, String sessionToken)
  {
    setCredentialsForBucket(bucketName, new BasicSessionCredentials(key, secret, sessionToken));
  }

  /**
   * Decodes the secret from Base64, decrypts it with cryptKey, then installs session credentials.
   * If decryption fails nothing is set, so an earlier client for the bucket stays in place and no
   * error is reported.
   */
  public void setCredentialsForOPUser(String bucketName, String key, String encryptedSecret, String sessionToken, String cryptKey)
  {
    byte[] secret = Base64.decode(encryptedSecret, Base64.DEFAULT);

    // the first 16 bytes of the access key serve as the IV
    byte[] iv = new byte[16];
    byte [] keyAsBytes = key.getBytes();
    // The key needs at least 16 bytes, or indexing past its end throws. getBytes and the String
    // built from the decrypted bytes use the platform default charset.
    for (int i =0; i<16; i++) {
      iv[i] = keyAsBytes[i];
    }

    // The bytes of cryptKey are the AES key, so it must be 16, 24 or 32 bytes long, and only 32
    // bytes gives AES-256.
    byte [] decrypted = AES_CBC_256B(secret, cryptKey.getBytes(), iv);
    if (decrypted == null)
    {
      return;
    }
    setUserCredentialsForBucket(bucketName, key, new String(decrypted), sessionToken);
  }
}
