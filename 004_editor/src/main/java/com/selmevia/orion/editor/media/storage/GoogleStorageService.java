package com.selmevia.orion.editor.media.storage;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.storage.Storage;
import com.google.api.services.storage.StorageScopes;
import com.google.api.services.storage.model.Bucket;
import com.google.api.services.storage.model.StorageObject;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.media.ExternalStorageDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * Stores collection media in Google Cloud Storage. Every bucket name comes from cleanBucketName,
 * so a given collection id always maps to the same bucket in every method here.
 */
public class GoogleStorageService implements ExternalStorageDAO {

	private static final String APPLICATION_NAME = "LUNA/7";
	private static final Logger logger = Logger.getLogger(GoogleStorageService.class);
	private Storage storage;

	private String keyFilePath = "";
		
	private GoogleCredential credential = null;

	String projectId = null;
	
	/**
	 * Validity of signed download urls, in milliseconds.
	 */
	private long downloadExpirationTime = 3000000;
	
	/**
	 * Builds a Service object that can be used to make calls to Google Service.
	 * 
	 * @return Service object that is ready to make requests.
	 * @throws IOException
	 *             if there is a problem loading credentials.
	 * @throws GeneralSecurityException
	 *             could be thrown from
	 *             GoogleNetHttpTransport.newTrustedTransport.
	 */
	private Storage getStorageService() throws IOException,
			GeneralSecurityException {
		
		// The key file is opened twice, once for the credential and once for project_id. Both
		// values come from the same file, so they always belong to the same service account and
		// project.
		credential = GoogleCredential.fromStream(
				new FileInputStream(keyFilePath)).createScoped(
				StorageScopes.all());
		
		JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
		JsonParser googleKeyJson = jsonFactory.createJsonParser(new FileInputStream(keyFilePath));
		// The project id is required because buckets().insert in createCollectionBucket passes it.
		// If the key has no project_id, projectId stays unusable and bucket creation fails.
		googleKeyJson.skipToKey("project_id");
	    projectId =	googleKeyJson.parseAndClose(String.class);
	    
		return new Storage.Builder(GoogleNetHttpTransport.newTrustedTransport(),
				jsonFactory, credential).setApplicationName(APPLICATION_NAME)
				.build();
	}

	
	/*
	 * initialize method to instantiate the storage object
	 */
    public synchronized void initialize()  {
    	//otherwise every thread initializes
		if( storage == null ){
			// Failures are only logged, so storage stays null. Every later call then throws
			// NullPointerException, and the next initialize() call tries again.
			try {
				storage = getStorageService();
			} catch (IOException e) {
				logger.error("Error in GoogleStorageService()", e);
				e.printStackTrace();
			} catch (GeneralSecurityException e) {
				logger.error("Security error in Google Storage Access", e);
				e.printStackTrace();
			}	
		}
	}
	
	
	/*
	 * create a container for the collection
	 */
	public String  createCollectionBucket(LunaCollectionId lcId, String cloudStorageType, Map<String,String> labels) throws Exception {
		   
		// The bucket name must match the one that insert, get, copy and delete derive from the
		// same collection id. For example, "My Coll~1" becomes "my_coll-1".
		String bucketName = cleanBucketName(lcId.toString());
		 
		   try {		   		   
			   Bucket bucket = storage.buckets().insert(projectId, new Bucket().setName(bucketName)
					   .setLocation("US").setStorageClass(cloudStorageType).setLabels(labels)).execute();
			   return bucket.getName();
		   } catch (GoogleJsonResponseException e) {		   
			   GoogleJsonError ge =  e.getDetails();
			   int code = ge.getCode();
			   switch(code) {
			   // A 409 means the name is already taken. The name is returned as if the bucket had
			   // been created, so repeated calls for one collection are harmless. This assumes the
			   // existing bucket is ours.
			   case 409:
				   //if conflict error, return success, bucket already exists
				   return bucketName;
			   default:
				   //possibility of InvalidName and other errors like this
				   logger.error("Error while creating bucket " + bucketName + "\n" + ge.getMessage(), e);
				   throw e;
			   }			   
		   }catch(Exception e){
			   logger.error("Creating bucket failed", e);
			   throw e; 		   
		   }   		   
	}


	/*
	 * insert the file into container.
	 */
	public Map<Integer, Object> insertIntoBucket(LunaCollectionId lcId, File file, String destination,
					Map<String, String> metadata, String checksum) {
		
		Map<Integer, Object> cloudResponse = null;
		
		   // On any I/O failure this returns null instead of throwing, so callers must check for
		   // null.
		   try {
			InputStream inputStream  = new FileInputStream(file);
			long byteCount = file.length();
		
			InputStreamContent mediaContent = new InputStreamContent(
			        "application/octet-stream", inputStream);
			// Setting the length lets the uploader choose direct or resumable upload. It also lets
			// it send the content length up front.
			mediaContent.setLength(byteCount);
			 
			StorageObject objectMetadata = new StorageObject();
			
			// The CRC32C sent here must be the base64 encoded value that getCheckSum produces. The
			// storage service checks the uploaded bytes against it.
			objectMetadata = objectMetadata.setName(destination)
							.setMetadata(metadata)
							.setCrc32c(checksum);
						
			Storage.Objects.Insert insertObject = storage.objects().insert(cleanBucketName(lcId.toString()), objectMetadata, mediaContent);
			insertObject.setName(destination);
			
			// If the media content length is <= 2MB, send the entire upload
			// in a single HTTP request.
			if (mediaContent.getLength() > 0 && mediaContent.getLength() <= 2 * 1000 * 1000) {
				insertObject.getMediaHttpUploader().setDirectUploadEnabled(true);
			}

			// Execute the insert
			StorageObject obj = insertObject.execute();
			
			// The map keys are constants from ExternalStorageDAO. Callers read the result by those
			// keys.
			cloudResponse = new HashMap<Integer, Object>();
			cloudResponse.put(CLOUD_FILE_PATH, obj.getMediaLink());
			cloudResponse.put(CLOUD_FILE_CRC32C, obj.getCrc32c());
			cloudResponse.put(CLOUD_FILE_CREATION_TIME, obj.getTimeCreated());
			cloudResponse.put(CLOUD_FILE_CONTENT_DISPOSITION, obj.getContentDisposition());
			cloudResponse.put(CLOUD_FILE_CONTENT_LANGUAGE, obj.getContentLanguage());
			cloudResponse.put(CLOUD_FILE_CONTENT_TYPE, obj.getContentType());
			cloudResponse.put(CLOUD_FILE_STORAGE_CLASS, obj.getStorageClass());
			cloudResponse.put(CLOUD_FILE_MD5HASH, obj.getMd5Hash());
			cloudResponse.put(CLOUD_FILE_METADATA, obj.getMetadata());
			cloudResponse.put(CLOUD_FILE_SIZE, obj.getSize());
			
		   }catch(FileNotFoundException e) { e.printStackTrace();
		   }catch(IOException e) { logger.error("File upload failed",e);  }		   
		   
		   return cloudResponse;
	}


	/*
	 * get file from bucket and copy it to outputFile being sent.
	 */
	public void downloadFile(LunaCollectionId lcId, String filePath, boolean getMetadata, File outputFile) throws DataAccessException {
		try {
			Storage.Objects.Get getObject = storage.objects().get(cleanBucketName(lcId.toString()), filePath); 
			
			//skip this if this is being wanted only for metadata of the file
			if(getMetadata) {
				StorageObject object = getObject.execute();
			}else {
				
				try (FileOutputStream out = new FileOutputStream(outputFile)) {
					// Turning off direct download makes the downloader fetch the file in chunks rather
					// than in one request.
					getObject.getMediaHttpDownloader().setDirectDownloadEnabled(false);
					getObject.executeMediaAndDownloadTo(out);
				}
				
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new DataRetrievalFailureException("Download of " + filePath + " failed", e);
		}
	}

	/*
	 * build a signed, time limited url to download the file from the bucket.
	 */
	public String getDownloadUrl(LunaCollectionId lcId, String filePath) {
		
		try {
			// downloadExpirationTime is in milliseconds and is added to a millisecond clock, then
			// converted to epoch seconds. With the default of 3000000, the value is now + 50 minutes.
			long expiration  = (System.currentTimeMillis() + downloadExpirationTime ) / 1000;		
			String bucketName = cleanBucketName(lcId.toString());		
			// The signed string has to match, byte for byte, the method, empty MD5 and content
			// type, the Expires value and the path in the URL below. Any change to one side breaks
			// the signature.
			String signedParam = signString("GET\n\n\n" + expiration + "\n/" + bucketName + "/" + filePath );
		
			String url = "https://storage.googleapis.com/" + bucketName + "/" + filePath 
					+ "?GoogleAccessId=" + credential.getServiceAccountId() 
					+ "&Expires=" + expiration + "&Signature=" +
					URLEncoder.encode(signedParam, "UTF-8"); 
	
			logger.debug("*******" + "\n" + url);
			
			return url;
		} catch(Exception e) {
			logger.error(" Error in download url ", e);
			return null;
		}
	}


	/*
	 * delete the file from bucket container.
	 */
	public boolean deleteFile(LunaCollectionId lcId, String filePath) {
		try {
			//Delete the object
			Storage.Objects.Delete deleteObject = storage.objects().delete(cleanBucketName(lcId.toString()), filePath);
			// The bucket name is computed again in the catch block for the log message. It is
			// deterministic, so it names the same bucket.
			deleteObject.execute();
			
		} catch (IOException e) {			
			logger.error("Deleting file " + filePath + " from collection bucket " + 
						cleanBucketName(lcId.toString()) + " failed", e);
			return false;
		}
		return true;
	}
	

	/*
	 * copy the given file into the target bucket
	 */
	public Map<Integer, Object> copyFile(LunaCollectionId srcLcId, String srcFilePath,
			LunaCollectionId destLcId,
			String destFilePath,
			Map<String, String> metadata, String checksum) {

		Map<Integer, Object> cloudResponse = null;

		try {
			StorageObject objectMetadata = new StorageObject();
			
			objectMetadata = objectMetadata.setName(destFilePath)
							.setMetadata(metadata)
							.setCrc32c(checksum);
			
			// The copy is made from the source bucket and path into the destination bucket. Both
			// bucket names come from the same cleaning as the other methods.
			Storage.Objects.Copy copyObject = storage.objects().copy(cleanBucketName(srcLcId.toString()), srcFilePath, 
					cleanBucketName(destLcId.toString()), destFilePath, objectMetadata);

			// Execute the source file copy to final destination 
			StorageObject obj = copyObject.execute();

			cloudResponse = new HashMap<Integer, Object>();
			cloudResponse.put(CLOUD_FILE_PATH, obj.getMediaLink());
			cloudResponse.put(CLOUD_FILE_CRC32C, obj.getCrc32c());
			cloudResponse.put(CLOUD_FILE_CREATION_TIME, obj.getTimeCreated());
			cloudResponse.put(CLOUD_FILE_CONTENT_DISPOSITION, obj.getContentDisposition());
			cloudResponse.put(CLOUD_FILE_CONTENT_LANGUAGE, obj.getContentLanguage());
			cloudResponse.put(CLOUD_FILE_CONTENT_TYPE, obj.getContentType());
			cloudResponse.put(CLOUD_FILE_STORAGE_CLASS, obj.getStorageClass());
			cloudResponse.put(CLOUD_FILE_MD5HASH, obj.getMd5Hash());
			cloudResponse.put(CLOUD_FILE_METADATA, obj.getMetadata());
			cloudResponse.put(CLOUD_FILE_SIZE, obj.getSize());

		}catch(FileNotFoundException e) { e.printStackTrace();
		}catch(IOException e) { logger.error("File upload failed",e);  }		   

		return cloudResponse;
	}
	
	/*
	 * compute the base64 encoded crc32c checksum of the local file
	 */
	public String getCheckSum(LunaCollectionId lcId,  String filePath) throws IOException {
		// lcId is ignored. The checksum is computed from the local file at filePath.
		return ExternalStorageUtil.generate64EncodedCrc32C(new File(filePath));
	}

	public boolean verifyCheckSum(LunaCollectionId lcId,  String filePath) throws IOException {
		return false;
	}
	
	public void getBucketContent() {
	}


	/**
	 * Creates a signature for the specified stringToSign.
	 *
	 * @param stringToSign
	 *          the String you want to sign.
	 * @return A signed String encoded in base64.
	 * @throws Exception
	 *           if unable to sign the string.
	 */
	private String signString(String stringToSign) throws Exception {

		logger.error("String to sign =" + stringToSign);
		// SHA256withRSA with the service account key is the signing scheme that the GoogleAccessId
		// and Signature parameters in getDownloadUrl go with.
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(credential.getServiceAccountPrivateKey());
		signer.update(stringToSign.getBytes("UTF-8"));
		byte[] rawSignature = signer.sign();
		// encodeBase64 is called with chunking off, so the signature is a single line with no line
		// breaks.
		return new String(
				Base64.encodeBase64(rawSignature, false),"UTF-8");
	}

	/**
	 * @param inputBucketname
	 * @return lower case bucket name with spaces as '_' and '~' as '-'
	 */
	private  String cleanBucketName(String inputBucketname) {
		// The order matters. Spaces become '_' first, then the name is lowercased, then '~'
		// becomes '-'.
		return  cleanString(inputBucketname).toLowerCase().replaceAll("~", "-");
	}

	public String cleanString(String input) {
		return input.replaceAll(" ", "_");
	}
	 
	public String getKeyFilePath() {
		 return keyFilePath;
	}


	public void setKeyFilePath(String keyFilePath) {
		this.keyFilePath = keyFilePath;
	}


	public long getDownloadExpirationTime() {
		return downloadExpirationTime;
	}


	public void setDownloadExpirationTime(long downloadExpirationTime) {
		this.downloadExpirationTime = downloadExpirationTime;
	}

}
