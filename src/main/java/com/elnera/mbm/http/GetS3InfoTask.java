/*
 * Fetches the storage credentials from the server and stores them in the MbmApplication singleton,
 * where the upload and download tasks read them to build URLs and signatures. runTask keeps the
 * caller's callback and issues a GET for "/mbm/s3" through MbmAsyncTask; GetS3KeyCallback parses
 * the JSON reply, decodes each field and then reports success or failure.
 */
package com.elnera.mbm.http;

import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.S3Access;
import com.elnera.mbm.util.Encrypt;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;

/**
 * 获取s3授权
 */
public class GetS3InfoTask {

	public interface GetS3CallBack {
		public void handleS3CallBack(boolean isSuccess);
	}

	private GetS3CallBack cbBack;

	public void runTask(GetS3CallBack cbBack) {
		// The callback must be stored before the request starts, since the response handler
		// invokes it.
		this.cbBack = cbBack;
		new MbmAsyncTask(0, RestfulHelper.RequestMethod.GET, new GetS3KeyCallback()).execute(Url
				.getUri("/mbm/s3"));
	}

	/**
	 * 获取s3连接串
	 */
	public class GetS3KeyCallback implements MbmAsyncTask.MbmAsyncTaskCb {

		@Override
		public void preRequest() {
		}

		@Override
		public void handleNetWorkData(String jsonStr, int requestMethodFlag) {
			// The callback fires with true only on code 0 with a parsed S3Access; an empty
			// response, a failed parse or a nonzero code calls it with false.
			if (!StringUtil.isEmptyString(jsonStr)) {
				int code = JsonUtil.getCode(jsonStr);
				if (code == 0) {
					// Only the "s3" member of the reply is mapped to S3Access; a null or other
					// result counts as failure.
					Object obj = JsonUtil.json2bean(JsonUtil.getString(jsonStr, "s3"), S3Access.class);
					if (obj instanceof S3Access) {
						LogUtil.log(LogUtil.LOG_ENUM.INFO, "获取S3信息成功");
						S3Access s3Access = (S3Access) obj;
						// Every field is decoded with Encrypt.decode before being stored; success
						// is signalled only after all seven are set.
						MbmApplication.getInstance().setS3Account(Encrypt.decode(s3Access.getKeyID()));
						MbmApplication.getInstance().setS3Pwd(Encrypt.decode(s3Access.getKey()));
						MbmApplication.getInstance().setS3BucketName(Encrypt.decode(s3Access.getBucket()));
						MbmApplication.getInstance().setS3ChatKeyID(Encrypt.decode(s3Access.getChatKeyID()));
						MbmApplication.getInstance().setS3ChatKey(Encrypt.decode(s3Access.getChatKey()));
						MbmApplication.getInstance().setS3ChatBucket(Encrypt.decode(s3Access.getChatBucket()));
						MbmApplication.getInstance().setS3Url(Encrypt.decode(s3Access.getUrl()));
						cbBack.handleS3CallBack(true);
					} else {
						cbBack.handleS3CallBack(false);
					}
				} else {
					LogUtil.log(LogUtil.LOG_ENUM.ERROR, "获取S3信息失败,json=" + jsonStr);
					cbBack.handleS3CallBack(false);
				}
			} else {
				cbBack.handleS3CallBack(false);
			}
		}
	}
}
