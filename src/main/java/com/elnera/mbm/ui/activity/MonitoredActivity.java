package com.elnera.mbm.ui.activity;

/**
 * 剪切图片界面（CropImgUi）的基类，沿用BaseActivity的标题栏、内容区与添加Fragment的方法<br/>
 * 
 */
public class MonitoredActivity extends BaseActivity {

}
