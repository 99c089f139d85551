package com.bg.ipcrenderer2;

/**
 * 下载信息
 *
 */
public class DownloadInfo
{
	/**
	 * Used as the key in the "matter" table and as the default fuid.
	 */
	private String name;                   //需下载的文件名称(临时名词)
	private String path;                   //需下载的文件所在完整路径(临时名词)
	private String url;                    //需下载的文件的下载地址
	private String status;                 //当前下载状态
	/**
	 * A null, empty or "#" value disables hash verification in DownloadHttpTool.
	 */
	private String hash;                   //当前文件校验
	private String m_title;
	/**
	 * -1 means the size is unknown and the download always restarts from zero. 0 means the length
	 * is read from the URL. A value above 0 is taken as the expected total.
	 */
	private long m_size;
	private String fuid;                   //文件唯一标识
	private String subDir;                 //下载子路径
	private String absSubDir;              //下载绝对子路径
	/**
	 * When empty, the download keeps the temporary path and no rename happens.
	 */
	private String realPath;               //下载的文件所在完整路径(真实名称)
	/**
	 * Once set, this is never cleared. The download thread checks it after each chunk and after
	 * each failed attempt.
	 */
	private boolean isDel;                 //是否中断下载
	private long receivedBytes;            //已经收到的字节
	/**
	 * The download thread overwrites this with the attempt index 0..2. Values above 1 switch the
	 * URL to the alternate domain.
	 */
	private int errCnt ;                   //出错次数
	private String errMsg ;                //出错消息

	/**
	 * 构造函数
	 *
	 * @param name                          文件名称
	 * @param path                          文件路径
	 * @param url                           下载地址
	 */
	public DownloadInfo(String name, String path, String url) {
		super();
		this.name = name;
		this.path = path;
		this.url = url;
		this.status = "";
		this.hash = "";
		this.m_title = "";
		this.m_size =  0;
		// fuid defaults to the name until setFuid is called. It identifies the file in every
		// Handler message.
		this.fuid = name ;
		this.subDir = "";
		this.absSubDir = "";
		this.realPath = "";
		this.isDel = false ;
		this.errCnt = 0 ;
		this.errMsg = "";
		this.receivedBytes = 0 ;
	}

	/**
	 * 获取文件名称
	 *
	 * @return String类型
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置文件名称
	 *
	 * @param name
	 *            待保存文件名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 获取文件路径
	 *
	 * @return String类型
	 */
	public String getPath() {
		return path;
	}

	/**
	 * 设置文件路径
	 *
	 * @param path
	 *            待保存文件路径
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * 获取下载地址
	 *
	 * @return String类型
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * 设置下载地址
	 *
	 * @param url
	 *            待保存下载地址
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 获取状态信息
	 *
	 * @return String类型
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * 设置状态信息
	 *
	 * @param status
	 *            待保存状态信息
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * 获取校验信息
	 *
	 * @return String类型
	 */
	public String getHash() {
		return hash;
	}

	/**
	 * 设置校验信息
	 *
	 * @param hash
	 *            待保存校验信息
	 */
	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * 获取文件标题
	 *
	 * @return String类型
	 */
	public String getMTitle() {
		return m_title;
	}

	/**
	 * 设置文件标题
	 *
	 * @param m_title
	 *            待保存文件标题
	 */
	public void setMTitle(String m_title) {
		this.m_title = m_title;
	}

	/**
	 * 获取文件大小
	 *
	 * @return long类型
	 */
	public long getMSize() {
		return m_size;
	}

	/**
	 * 设置文件大小
	 *
	 * @param m_size
	 *            待保存文件大小
	 */
	public void setMSize(long m_size) {
		this.m_size = m_size;
	}

	/**
	 * 获得已接收长度
	 *
	 * @return 已接收的数据长度
	 */
	public long getReceivedBytes() {
		return receivedBytes;
	}

	/**
	 * 保存已接收长度
	 *
	 *  receivedBytes-已接收长度
	 */
	public void setReceivedBytes(long receivedBytes) {
		this.receivedBytes = receivedBytes;
	}


	/**
	 * 获得下载失败次数
	 *
	 * @return int-下载失败次数
	 */
	public int getErrCnt(){
		return this.errCnt ;
	}

	/**
	 * 设置下载失败次数
	 *
	 * @param cnt
	 */
	public void setErrCnt( int cnt ){
		this.errCnt = cnt ;
	}


	/**
	 * 设置下载失败消息
	 *
	 * @param msg
	 */
	public void setErrMsg( String msg ){
		this.errMsg = msg ;
	}

	/**
	 * 获取下载失败消息
	 *
	 * @return
	 */
	public String getErrMsg(){
		return this.errMsg ;
	}

	/**
	 * 获取文件唯一标识
	 *
	 * @return
	 */
	public String getFuid() {
		return fuid;
	}


	/**
	 * 设置文件唯一标识
	 *
	 * @param fuid
	 */
	public void setFuid(String fuid) {
		this.fuid = fuid;
	}


	/**
	 * 获取子路径
	 *
	 * @return
	 */
	public String getSubDir() {
		return subDir;
	}


	/**
	 * 设置子路径
	 *
	 * @param subDir
	 */
	public void setSubDir(String subDir) {
		this.subDir = subDir;
	}

	/**
	 * 获取绝对子路径
	 *
	 * @return
	 */
	public String getAbsSubDir() {
		return absSubDir;
	}


	/**
	 * 设置绝对子路径
	 *
	 * @param subDir
	 */
	public void setAbsSubDir(String subDir) {
		this.absSubDir = subDir;
	}

	/**
	 * 获取下载真实路径
	 *
	 * @return
	 */
	public String getRealPath() {
		return realPath;
	}


	/**
	 * 设置下载真实路径
	 *
	 * @param realPath
	 */
	public void setRealPath(String realPath) {
		this.realPath = realPath;
	}


	/**
	 * 获取是否中断下载
	 *
	 * @return
	 */
	public boolean getDel() {
		return isDel;
	}


	/**
	 * 设置中断下载
	 */
	public void setDel() {
		this.isDel = true;
	}

	@Override
	public String toString() {
		return "DownloadInfo [fuid=" + fuid + ", path=" + path
				+ ", url=" + url + ", status=" + status + "]";
	}

}
