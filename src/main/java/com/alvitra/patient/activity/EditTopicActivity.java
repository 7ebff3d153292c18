/*
 * Runs a topic editor where a title field sits above a body built from an ordered list of text and
 * picture blocks, and posts the result to the server. mDataList and the children of mGroupLayout
 * are kept index for index in step, and every structural change updates both. Adding a picture
 * first goes through beforeUploadPhotos, which splits the focused text block at the cursor and
 * tags it with an INSERT_* type. addImageViews then inserts the pictures at that tag,
 * postPicturesFinished turns the tags back into plain text types, and each picture is uploaded on
 * its own. createTopic refuses to post until every picture block holds its uploaded URL.
 */
package com.alvitra.patient.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.CancelPhoto4EditTopicEvent;
import com.alvitra.patient.domain.event.FaceViewEvent;
import com.alvitra.patient.domain.event.SendMessagesEvent;
import com.alvitra.patient.domain.event.UpdateOrganizationDetailEvent;
import com.alvitra.patient.domain.event.UpdateOrganizationsEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.manager.KeyboardHideManager;
import com.alvitra.patient.model.Markdown;
import com.alvitra.patient.model.Markdown.MarkdownType;
import com.alvitra.patient.model.UploadFile;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.IntentUtil;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.view.FacesView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Registers itself as the click listener for the action bar buttons, the footer buttons and the
 * title field, so onClick tells them apart by view id.
 */
public class EditTopicActivity extends BaseActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_edit_topic);

		// initData runs first so the organization key is set before anything can post, and
		// getViews must follow initViews because it fills mGroupLayout.
		initData();
		initActionBar();
		initViews();
		getViews();

		// Only the camera's temporary file location is restored, so a camera result that arrives
		// after the activity was recreated can still find the photo.
		if (savedInstanceState != null) {
			mTempFileUri = savedInstanceState.getParcelable("temp_file_uri");
			mTempFilePath = savedInstanceState.getString("temp_file_path");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved here because the camera runs in another activity and this one may be destroyed and
		// recreated before onActivityResult.
		outState.putParcelable("temp_file_uri", mTempFileUri);
		outState.putString("temp_file_path", mTempFilePath);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	EditText mTitleEditText;
	ViewGroup mGroupLayout;
	ImageView mFaceBtn;
	ImageView mPhotoBtn;
	ImageView mCameraBtn;
	ImageView mKeyboardBtn;
	/**
	 * Ordered body blocks; element i always matches child i of mGroupLayout, and the last element
	 * is kept as a LAST_EDIT block by getViews and checkLast.
	 */
	ArrayList<Markdown> mDataList = new ArrayList<>();
	/**
	 * The field that emoji input, backspace and photo insertion act on; it starts as the title and
	 * is replaced whenever a body field gets focus or a click.
	 */
	EditText mCurrentEditView;
	View mFaceView;
	View mFooterLayout;

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);

		TextView title = (TextView) findViewById(R.id.title);
		TextView right = (TextView) findViewById(R.id.right);
		title.setText(R.string.post_a_topic);
		right.setText(R.string.release);
		findViewById(R.id.left).setOnClickListener(this);
		right.setOnClickListener(this);
	}

	private void initViews() {
		mTitleEditText = (EditText) findViewById(R.id.title_edit);
		mGroupLayout = (ViewGroup) findViewById(R.id.group_layout);
		mFaceBtn = (ImageView) findViewById(R.id.face_btn);
		mPhotoBtn = (ImageView) findViewById(R.id.photo_btn);
		mCameraBtn = (ImageView) findViewById(R.id.camera_btn);
		mKeyboardBtn = (ImageView) findViewById(R.id.keyboard_btn);
		mFaceView = findViewById(R.id.face_view);
		mFooterLayout = findViewById(R.id.footer_layout);

		mFaceView.setVisibility(View.GONE);

		mCurrentEditView = mTitleEditText;

		mPhotoBtn.setOnClickListener(this);
		mCameraBtn.setOnClickListener(this);
		mFaceBtn.setOnClickListener(this);
		mKeyboardBtn.setOnClickListener(this);
		mTitleEditText.setOnClickListener(this);
		mTitleEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Unlike body fields, focusing the title hides the footer, so the photo, camera
				// and emoji buttons can't be used while editing the title.
				if (hasFocus == true) {
					mTitleEditText.requestFocus();
					KeyboardHideManager.showKeyboard(mTitleEditText);
					mFaceView.setVisibility(View.GONE);
					mFooterLayout.setVisibility(View.GONE);
					mCurrentEditView = mTitleEditText;
				}
			}
		});

		mFooterLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Compares the footer's new top with its old one, for example 800 to 1400 counts
				// as moving down and shows the still icon, while any equal or smaller top shows
				// the down icon.
				if (top > oldTop) {// 收起来
					mKeyboardBtn.setImageResource(R.drawable.keyboard_still_icon);
				} else {
					mKeyboardBtn.setImageResource(R.drawable.keyboard_down_icon);
				}
			}
		});
	}

	/**
	 * Comes from the "arg_organization_pk" intent extra, defaulting to 0 when absent, and is sent
	 * as organization_pk when the topic is created.
	 */
	long mOrganizationPk = 0;

	private void initData() {
		mOrganizationPk = getIntent().getLongExtra("arg_organization_pk", 0);
	}

	private void getViews() {
		// Rebuilds every child from mDataList and makes sure the list ends in a LAST_EDIT block,
		// creating one when the list is empty.
		mGroupLayout.removeAllViews();

		if (mDataList != null && mDataList.size() > 0) {
			for (int i = 0; i < mDataList.size(); i++) {
				Markdown markdown = mDataList.get(i);
				mGroupLayout.addView(getView(markdown));
			}

			Markdown last = mDataList.get(mDataList.size() - 1);
			if (last.getType() == MarkdownType.LAST_EDIT) {

			} else {
				// A list ending in a picture or plain text block gets a fresh empty LAST_EDIT
				// block appended to both the list and the layout.
				Markdown markdown = new Markdown("", MarkdownType.LAST_EDIT);
				mDataList.add(markdown);
				mGroupLayout.addView(getView(markdown));
			}

		} else {
			Markdown markdown = new Markdown("", MarkdownType.LAST_EDIT);
			mDataList.add(markdown);
			mGroupLayout.addView(getView(markdown));
		}
	}

	/**
	 * Inflates one item layout holding a text field, a picture frame and a final text field, and
	 * shows only the one matching the block type. The block is stored as the view's tag so
	 * beforeUploadPhotos can find it from the focused field.
	 */
	private View getView(final Markdown markdown) {
		View item = LayoutInflater.from(this).inflate(R.layout.item_4_markdown_edittext, null);
		final EditText editLayout = (EditText) item.findViewById(R.id.edit_layout);
		View imageLayout = item.findViewById(R.id.image_layout);
		final EditText lastEditLayout = (EditText) item.findViewById(R.id.last_edit_layout);
		ImageView pictureImg = (ImageView) item.findViewById(R.id.picture_img);
		View deleteBtn = item.findViewById(R.id.delete_btn);

		editLayout.setVisibility(View.GONE);
		imageLayout.setVisibility(View.GONE);
		lastEditLayout.setVisibility(View.GONE);

		if (MarkdownType.EDIT == markdown.getType()) {
			editLayout.setVisibility(View.VISIBLE);
			editLayout.setText(markdown.getContent());
			editLayout.setTag(markdown);
			editLayout.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Keeps the block's content in sync with every keystroke, so the list, not the
					// views, is the source for posting.
					markdown.setContent(s.toString());

					// A plain text block that becomes blank is removed, but only while other
					// blocks exist; with a single block nothing is deleted.
					if (mDataList.size() > 1) {
						if (StringUtil.isBlank(s)) {// 可以删除了
							deleteView(markdown);
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			editLayout.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus == true) {
						editLayout.requestFocus();
						KeyboardHideManager.showKeyboard(editLayout);
						mFaceView.setVisibility(View.GONE);
						mCurrentEditView = editLayout;
						mFooterLayout.setVisibility(View.VISIBLE);
					}
				}
			});

			editLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Content");
					editLayout.requestFocus();
					KeyboardHideManager.showKeyboard(editLayout);
					mFaceView.setVisibility(View.GONE);
					mCurrentEditView = editLayout;
					mFooterLayout.setVisibility(View.VISIBLE);
				}
			});

		} else if (MarkdownType.PICTURE == markdown.getType()) {
			imageLayout.setVisibility(View.VISIBLE);
			// The local file path is preferred so a picture shows before its upload finishes; the
			// content, which holds the uploaded URL, is used only when there is no path.
			if (StringUtil.isNotBlank(markdown.getFilePath())) {
				ImageManager.imageLoader(markdown.getFilePath(), pictureImg);
			} else if (StringUtil.isNotBlank(markdown.getContent())) {
				ImageManager.imageLoader(markdown.getContent(), pictureImg);
			}
			imageLayout.setTag(markdown);
			deleteBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Photo_Delete");
					showAlertDialogDeleteImage(markdown);
				}
			});

		} else if (MarkdownType.LAST_EDIT == markdown.getType()) {
			lastEditLayout.setVisibility(View.VISIBLE);
			lastEditLayout.setText(markdown.getContent());
			lastEditLayout.setTag(markdown);
			// Depends on the list size at inflate time: alone in the list, the final field shows
			// the content hint at 300 dp; after other blocks it has no hint and 100 dp.
			if (mDataList.size() > 1) {
				lastEditLayout.setHint("");
				lastEditLayout.setMinHeight(DisplayUtil.dip2px(100));
			} else {
				lastEditLayout.setHint(R.string.content_str);
				lastEditLayout.setMinHeight(DisplayUtil.dip2px(300));
			}

			lastEditLayout.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The final text block only syncs its content and never deletes itself when
					// blank, so the body always keeps a place to type.
					markdown.setContent(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			lastEditLayout.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus == true) {
						lastEditLayout.requestFocus();
						KeyboardHideManager.showKeyboard(lastEditLayout);
						mCurrentEditView = lastEditLayout;
						mFaceView.setVisibility(View.GONE);
						mFooterLayout.setVisibility(View.VISIBLE);
					}
				}
			});

			lastEditLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Content");
					lastEditLayout.requestFocus();
					KeyboardHideManager.showKeyboard(lastEditLayout);
					mCurrentEditView = lastEditLayout;
					mFaceView.setVisibility(View.GONE);
					mFooterLayout.setVisibility(View.VISIBLE);
				}
			});
		}
		return item;
	}

	/**
	 * 添加图片
	 * 
	 * @param filePaths
	 */
	public void addImageViews(List<String> filePaths) {
		// Finds the insert point from the tag set by beforeUploadPhotos: an INSERT_BEFORE_* block
		// at i places pictures at i and stops the search; an INSERT_AFTER_* block at i places them
		// at i + 1. Without any tag the pictures go to the top, at 0.
		int position = 0;
		if (filePaths.size() > 0) {

			for (int i = 0; i < mDataList.size(); i++) {
				Markdown m = mDataList.get(i);
				if (m.getType() == MarkdownType.INSERT_BEFORE_EDIT || m.getType() == MarkdownType.INSERT_BEFORE_LAST_EDIT) {
					position = i;
					break;
				}

				if (m.getType() == MarkdownType.INSERT_AFTER_EDIT || m.getType() == MarkdownType.INSERT_AFTER_LAST_EDIT) {
					position = i + 1;
				}
			}

			if (position < 0) {
				position = 0;
			}

			// Each picture is inserted at the running position and the position advances, so
			// several pictures keep their chosen order.
			for (int i = 0; i < filePaths.size(); i++) {
				String path = filePaths.get(i);
				Markdown pic = new Markdown(path, MarkdownType.PICTURE, i);
				mDataList.add(position, pic);
				mGroupLayout.addView(getView(pic), position);
				position++;
			}
		}

		// Called even for an empty path list so the split tags are always cleared and the final
		// block refreshed.
		postPicturesFinished();
	}

	public void postPictureSuccess(String filePath, String url) {

		// A blank URL, for example from a response lacking "url", leaves the picture unmarked, so
		// createTopic will upload it again.
		if (StringUtil.isBlank(filePath) || StringUtil.isBlank(url)) {
			return;
		}

		// 刷新所有同样的对象
		for (int i = 0; i < mDataList.size(); i++) {
			// Matches by local file path, so every picture block made from the same file gets the
			// URL.
			Markdown markdown = mDataList.get(i);
			if (markdown.getType() == MarkdownType.PICTURE && filePath.equals(markdown.getFilePath())) {
				markdown.setContent(url);
			}
		}
	}

	/**
	 * 标题是否存在
	 */
	public boolean isTitleEnable() {
		// Whitespace-only titles count as empty.
		return StringUtil.isNotBlank(mTitleEditText.getText());
	}

	// 内容是否存在
	public boolean isContentEnable() {
		// Expects at least one block, which getViews guarantees; with two or more blocks the body
		// counts as non-empty whatever the blocks contain.
		if (mDataList.size() <= 1) {
			return StringUtil.isNotBlank(mDataList.get(0).getContent());
		} else {
			return true;
		}
	}

	/**
	 * 点击“发布”按钮
	 */
	public void createTopic() {
		// A picture block whose content is still blank has no URL yet; if any exist, nothing is
		// posted, those files are uploaded again and the user has to tap release once more.
		String title = mTitleEditText.getText().toString();
		StringBuilder content = new StringBuilder();

		ArrayList<String> unsuccess = new ArrayList<>();
		for (Markdown m : mDataList) {
			if (MarkdownType.PICTURE == m.getType() && StringUtil.isBlank(m.getContent())) {
				unsuccess.add(m.getFilePath());
			}
		}

		if (unsuccess.size() > 0) {
			showAlertDialog(ResUtil.getStringRes(R.string.backend_uploading_photos));
			for (String picPath : unsuccess) {
				postUploadPatientTopicPics(picPath);
			}

		} else {
			for (int i = 0; i < mDataList.size(); i++) {
				Markdown markdown = mDataList.get(i);
				if (MarkdownType.PICTURE == markdown.getType()) {
					if (StringUtil.isBlank(markdown.getContent())) {

					}
					// Picture blocks are written with the markdown_4_pic format string filled with
					// the URL, while text blocks are appended as they are, with no separator
					// between blocks.
					content.append(String.format(ResUtil.getStringRes(R.string.markdown_4_pic), markdown.getContent()));

				} else {
					content.append(markdown.getContent());
				}
			}
			postCreatePatientTopic(title, content.toString());

		}
	}

	/**
	 * 图片加载完毕才能添加窗口
	 * 
	 */
	public void postPicturesFinished() {
		// Converts each INSERT_* tag back to a text type and re-inflates that child at the same
		// index, which also refreshes the text that beforeUploadPhotos may have shortened in the
		// list but not yet in the view.
		for (int i = 0; i < mDataList.size(); i++) {
			Markdown markdown = mDataList.get(i);

			if (markdown.getType() == MarkdownType.INSERT_AFTER) {// 之后添加edittext
				markdown.setType(MarkdownType.EDIT);
				mGroupLayout.removeViewAt(i);
				mGroupLayout.addView(getView(markdown), i);
			} else if (markdown.getType() == MarkdownType.INSERT_BEFORE_EDIT) {// 之前添加edittext
				markdown.setType(MarkdownType.EDIT);
				mGroupLayout.removeViewAt(i);
				mGroupLayout.addView(getView(markdown), i);
			} else if (markdown.getType() == MarkdownType.INSERT_BEFORE_LAST_EDIT) {// 之前添加lastedittext
				markdown.setType(MarkdownType.LAST_EDIT);
				mGroupLayout.removeViewAt(i);
				mGroupLayout.addView(getView(markdown), i);
			} else if (markdown.getType() == MarkdownType.INSERT_AFTER_EDIT) {// 之后添加edittext
				markdown.setType(MarkdownType.EDIT);
				mGroupLayout.removeViewAt(i);
				mGroupLayout.addView(getView(markdown), i);
			} else if (markdown.getType() == MarkdownType.INSERT_AFTER_LAST_EDIT) {// 之后添加lastedittext
				markdown.setType(MarkdownType.EDIT);
				mGroupLayout.removeViewAt(i);
				mGroupLayout.addView(getView(markdown), i);
			}
		}
		// Runs after the tags are cleared so the final-block rule sees the real types.
		checkLast();
	}

	/**
	 * 如果最后一个是picture，那就多一个lasteditext，否则还是原来的view
	 */
	private void checkLast() {
		// Keeps the list ending in an editable final block. A trailing picture gets a new empty
		// LAST_EDIT, trailing plain text is retyped to LAST_EDIT, and an existing LAST_EDIT is
		// re-inflated so its hint and minimum height match the new list size.
		if (mDataList.size() > 0) {
			int position = mDataList.size();
			// 如果最后一层是view,那么就用原来的view; 如果最后是picture,那么就用新的
			Markdown markdown = mDataList.get(mDataList.size() - 1);
			if (markdown.getType() == MarkdownType.PICTURE) {// 如果最后一个是picture,那么就需要新建个edittext
				Markdown m = new Markdown("", MarkdownType.LAST_EDIT);
				mDataList.add(position, m);
				mGroupLayout.addView(getView(m), position);
			} else if (markdown.getType() == MarkdownType.EDIT) {
				markdown.setType(MarkdownType.LAST_EDIT);
				mGroupLayout.removeViewAt(position - 1);
				mGroupLayout.addView(getView(markdown), position - 1);
			} else if (markdown.getType() == MarkdownType.LAST_EDIT) {
				mGroupLayout.removeViewAt(position - 1);
				mGroupLayout.addView(getView(markdown), position - 1);
			}
		}
	}

	/**
	 * 取消上传图片的动作
	 */
	public void cancelUploadPhotos() {
		// Clears the split tags and then joins the text pieces that the split left side by side,
		// so cancelling photo choice leaves the text close to how it was before.
		postPicturesFinished();
		combineEditViews();
	}

	/**
	 * 相邻的edit合拼起来
	 */
	private void combineEditViews() {
		// Starts at -2 rather than -1 so the first text block at index 0 can't look like a
		// neighbour of a block at -1.
		int start = -2;
		int end = -2;
		if (mDataList.size() > 1) {
			for (int i = 0; i < mDataList.size(); i++) {
				Markdown markdown = mDataList.get(i);
				if (markdown.getType() == MarkdownType.EDIT || markdown.getType() == MarkdownType.LAST_EDIT) {
					// Stops at the first pair of consecutive text blocks; later pairs are left
					// alone on this call.
					if (start == i - 1) {
						end = i;
						break;
					}
					start = i;
				}
			}

			if (start + 1 == end && start != -2 && end != -2) {
				Markdown m1 = mDataList.get(start);
				Markdown m2 = mDataList.get(end);

				String content1 = m1.getContent();
				String content2 = m2.getContent();

				// The later index is removed first so the earlier index still points at the same
				// block in both the list and the layout.
				mDataList.remove(end);
				mDataList.remove(start);

				mGroupLayout.removeViewAt(end);
				mGroupLayout.removeViewAt(start);

				// For example "abc" at 2 and "def" at 3 become one EDIT block "abcdef" at 2.
				Markdown result = new Markdown(content1 + content2, MarkdownType.EDIT);
				mDataList.add(start, result);
				mGroupLayout.addView(getView(result), start);
			}
		}
	}

	/**
	 * 删除一个条目
	 * 
	 * @param markdown
	 */
	public void deleteView(Markdown markdown) {
		// The index is read before removal so the same position can be dropped from the layout;
		// the block must be in the list.
		int index = mDataList.indexOf(markdown);
		mDataList.remove(markdown);
		mGroupLayout.removeViewAt(index);

		// Removing a block such as a picture can leave two text blocks touching, so they are
		// joined and the final block is checked again.
		combineEditViews();

		checkLast();
	}

	/**
	 * 上传图片之前先将当前坐标的整个内容分开
	 */
	private void beforeUploadPhotos() {
		// Splits the focused block at the cursor and tags where pictures should go, without adding
		// them yet. For "abcdef" with the cursor at 3, the block keeps "abc" and is tagged
		// INSERT_AFTER_*, and a new block "def" of the original type follows it, so pictures land
		// between them.
		int position = mCurrentEditView.getSelectionStart();
		Markdown markdown = (Markdown) mCurrentEditView.getTag();
		MarkdownType type = markdown.getType();
		int index = mDataList.indexOf(markdown);

		if (StringUtil.isNotBlank(markdown.getContent())) {// 字符串不为空的时候
			String content = new String(markdown.getContent());
			String firstPart = new String(content.substring(0, position));
			String secondPart = content.substring(position, content.length());

			// Cursor at or after the last non-blank text: no split, the block is only tagged so
			// pictures follow it.
			if (StringUtil.isBlank(secondPart)) {// 如果后面是空的,代表在点中的地方插入一个新窗口
				if (type == MarkdownType.EDIT) {
					markdown.setType(MarkdownType.INSERT_AFTER_EDIT);
				} else if (type == MarkdownType.LAST_EDIT) {
					markdown.setType(MarkdownType.INSERT_AFTER_LAST_EDIT);
				}

			} else if (StringUtil.isBlank(firstPart)) {// 如果前面是空的,代表在所点击的窗口之前插入一个新窗口,如果他不是第0个的话
				// 如果是第一个,需要单独考虑
				if (index == 0) {
					// At index 0 there is no earlier block to insert before, so the block is
					// emptied and tagged INSERT_AFTER_*, and the text moves to a new block behind
					// it; pictures then sit between the two.
					markdown.setContent(firstPart);

					if (type == MarkdownType.EDIT) {
						markdown.setType(MarkdownType.INSERT_AFTER_EDIT);
					} else if (type == MarkdownType.LAST_EDIT) {
						markdown.setType(MarkdownType.INSERT_AFTER_LAST_EDIT);
					}

					Markdown newMarkdown = new Markdown(secondPart, type);
					mDataList.add(index + 1, newMarkdown);
					mGroupLayout.addView(getView(newMarkdown), (index + 1));

				} else {
					// Elsewhere, with only blank text before the cursor, the block keeps the text
					// from the cursor on and is tagged so pictures go just before it.
					markdown.setContent(secondPart);

					if (type == MarkdownType.EDIT) {
						markdown.setType(MarkdownType.INSERT_BEFORE_EDIT);
					} else if (type == MarkdownType.LAST_EDIT) {
						markdown.setType(MarkdownType.INSERT_BEFORE_LAST_EDIT);
					}
				}

			} else {// 如果都不为空
				markdown.setContent(firstPart);

				if (type == MarkdownType.EDIT) {
					markdown.setType(MarkdownType.INSERT_AFTER_EDIT);
				} else if (type == MarkdownType.LAST_EDIT) {
					markdown.setType(MarkdownType.INSERT_AFTER_LAST_EDIT);
				}

				Markdown newMarkdown = new Markdown(secondPart, type);
				mDataList.add(index + 1, newMarkdown);
				mGroupLayout.addView(getView(newMarkdown), (index + 1));
			}

		} else {// 当字符串都为空的时候，代表是做了一次删除操作后到这里，需要另起一个窗口
			// An empty block is not split: at index 0 pictures go after it, anywhere else before
			// it.
			if (index == 0) {
				if (type == MarkdownType.EDIT) {
					markdown.setType(MarkdownType.INSERT_AFTER_EDIT);
				} else if (type == MarkdownType.LAST_EDIT) {
					markdown.setType(MarkdownType.INSERT_AFTER_LAST_EDIT);
				}
			} else {
				if (type == MarkdownType.EDIT) {
					markdown.setType(MarkdownType.INSERT_BEFORE_EDIT);
				} else if (type == MarkdownType.LAST_EDIT) {
					markdown.setType(MarkdownType.INSERT_BEFORE_LAST_EDIT);
				}
			}
		}
	}

	/**
	 * A one-button notice dialog shown through the shared handler, used for validation errors and
	 * the pending-upload message.
	 */
	private void showAlertDialog(String errorMsg) {
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();

		alert.setMessage(errorMsg);
		alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));

		MyHandlerManager.showDialog(myHandler, alert);
	}

	/**
	 * 退出编辑话题
	 */
	private void showAlertDialogBeforeQuit() {
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();

		alert.setMessage(R.string.sure_2_quit_editting);

		alert.setPositiveButtonText(R.string.sure);
		alert.setPositiveButton((dialog, which) -> {
			finish();
		});

		alert.setNegativeButtonText(R.string.cancel);
		alert.setNegativeButton((dialog, which) -> {
		});

		// Both quit dialogs disable cancelling, so the user must pick one of the two buttons.
		alert.setSupportCancel(false);

		MyHandlerManager.showDialog(myHandler, alert);
	}

    /**
     * 删除图片
     */
	private void showAlertDialogDeleteImage(Markdown markdown) {
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();

		alert.setMessage(R.string.sure_2_delete);

		alert.setPositiveButtonText(R.string.sure);
		alert.setPositiveButton((dialog, which) -> {
			MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Photo_Delete_OK");
			deleteView(markdown);
		});

		alert.setNegativeButtonText(R.string.cancel);
		alert.setNegativeButton((dialog, which) -> {
			MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Photo_Delete_Cancel");
		});

		alert.setSupportCancel(false);

		MyHandlerManager.showDialog(myHandler, alert);
	}

	/**
	 * Used only to delay showing the emoji panel.
	 */
	Handler mHandler = new Handler();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right:// 发布按钮
			MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_OK");
			// The title is checked before the body, so with both empty only the title message
			// appears.
			if (!isTitleEnable()) {
				showAlertDialog(ResUtil.getStringRes(R.string.title_can_not_be_empty));
				return;
			}

			if(!isContentEnable()) {
				showAlertDialog(ResUtil.getStringRes(R.string.content_can_not_be_empty));
				return;
			}

			createTopic();

			break;
		case R.id.left:// 返回按钮
			MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Cancel");
			// Leaving asks for confirmation when either title or body has text; onBackPressed
			// applies the same rule.
			if (isTitleEnable() || (isContentEnable())) {
				showAlertDialogBeforeQuit();
			} else {
				finish();
			}
			break;
		case R.id.title_edit:// 标题框
			MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Title");
			// Title clicks hide the footer just as the title's focus listener does.
			mCurrentEditView = (EditText) v;
			v.requestFocus();
			KeyboardHideManager.showKeyboard(v);
			mFaceView.setVisibility(View.GONE);
			mFooterLayout.setVisibility(View.GONE);
			break;
		case R.id.face_btn:
			// Acts as a toggle: a visible panel is hidden and the keyboard returns to the current
			// field.
			if(mFaceView.getVisibility() == View.VISIBLE) {
				mFaceView.setVisibility(View.GONE);
				mCurrentEditView.requestFocus();
				KeyboardHideManager.showKeyboard(mCurrentEditView);
			} else {
				MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Emoji");
				KeyboardHideManager.hideSoftInput(this, mCurrentEditView);
				// The panel appears 200 ms after the keyboard is asked to hide, so the two are not
				// shown at the same moment.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mFaceView.setVisibility(View.VISIBLE);
					}
				}, 200);
			}
			break;
		case R.id.photo_btn:
			MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Photo");

			// The title has no Markdown tag, and beforeUploadPhotos needs one, so photo insertion
			// is ignored while the title is current.
			if (mCurrentEditView == mTitleEditText) {
				break;
			}
			beforeUploadPhotos();

			// The split happens before the permission request, so a denial leaves the block tagged
			// until a later cancel or insertion clears it.
			if (SystemServiceUtil.isGreaterThanTLevelM()) {
				PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this,
						new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
						new PermissionsResultAction() {
							@Override
							public void onGranted() {
								// The chooser is started without a request code, so
								// onActivityResult does not handle it.
								Intent photo = new Intent(EditTopicActivity.this, PhotoChooseActivity.class);
								startActivity(photo);
							}
							@Override
							public void onDenied(String permission) {
								String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
								ToastUtil.showShort(EditTopicActivity.this, message);
							}
						});
			} else {
				Intent photo = new Intent(this, PhotoChooseActivity.class);
				startActivity(photo);
			}
			break;
		case R.id.camera_btn:
			MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Camera");
			if (mCurrentEditView == mTitleEditText) {
				return;
			}
			beforeUploadPhotos();

			// The target file is created and its path stored before the permission request so both
			// survive until the camera returns.
			final File file = FileUtil.createTempFile(FileUtil.createFileName());
			mTempFilePath = file.getAbsolutePath();

			if (SystemServiceUtil.isGreaterThanTLevelM()) {
				PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this,
						new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
						new PermissionsResultAction() {
							@Override
							public void onGranted() {
								try {
									Intent camera = IntentUtil.createIntentCamera();
									// Any failure while building or launching the camera intent,
									// including a missing camera app, ends in the no-authority
									// toast.
									mTempFileUri = FileUtil.getUriFromFile(EditTopicActivity.this, file);
									camera.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
									startActivityForResult(camera, TAKE_PHOTO_REQUEST);
								} catch (Exception e) {
									ToastUtil.showMidLong(myHandler.activity, ResUtil.getStringRes(R.string.can_not_use_camera_without_authority));
								}
							}
							@Override
							public void onDenied(String permission) {
								String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
								ToastUtil.showShort(EditTopicActivity.this, message);
							}
						});
			} else {
				try {
					Intent camera = IntentUtil.createIntentCamera();
					mTempFileUri = FileUtil.getUriFromFile(this, file);
					camera.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
					startActivityForResult(camera, TAKE_PHOTO_REQUEST);
				} catch (Exception e) {
					ToastUtil.showMidLong(myHandler.activity, ResUtil.getStringRes(R.string.can_not_use_camera_without_authority));
				}
			}
			break;
		case R.id.keyboard_btn:// 收回键盘
			MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Keyboard_Down");
			mFaceView.setVisibility(View.GONE);
			KeyboardHideManager.hideSoftInput(this, mCurrentEditView);
			break;
		}
	}

	Uri mTempFileUri;
	String mTempFilePath;
	/**
	 * Request code matched in onActivityResult for the camera intent.
	 */
	final static int TAKE_PHOTO_REQUEST = 100;
	final static int PICK_PHOTO_REQUEST = 101;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only TAKE_PHOTO_REQUEST results are acted on; other codes fall to default.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case TAKE_PHOTO_REQUEST:
					// With no saved URI, the newest file from FileUtil's directory is compressed
					// and uploaded, and the source file is deleted; no picture block is added in
					// this path.
					if (mTempFileUri == null) {
						String filePath = "";
						File files = FileUtil.getDir();
						if (files.exists()) {
							String fileName[] = files.list();
							filePath = FileUtil.getLocalFilePath(fileName[files.list().length - 1]);
						}
						String fileName = BitmapUtil.saveAndCompressFile(filePath);
						postUploadPatientTopicPics(fileName);
						new File(filePath).delete();
					} else {
						if (mTempFileUri != null) {
							String fileName;
							// On level N and above the stored file path is compressed; below it
							// the URI's own path is used.
							if (SystemServiceUtil.isGreaterThanLevelN()) {
								fileName = BitmapUtil.saveAndCompressFile(mTempFilePath);
							} else {
								fileName = BitmapUtil.saveAndCompressFile(mTempFileUri.getPath());
							}
							ArrayList<String> filePaths = new ArrayList<>();
							filePaths.add(fileName);
							// The compressed copy is shown and uploaded under its own name, then
							// the original camera file is deleted.
							addImageViews(filePaths);
							postUploadPatientTopicPics(fileName);
							if (SystemServiceUtil.isGreaterThanLevelN()) {
								new File(mTempFilePath).delete();
							} else {
								new File(mTempFileUri.getPath()).delete();
							}

						}
					}
					break;
				default:
					break;
			}
		} else if (requestCode == TAKE_PHOTO_REQUEST) {
			// Any non-OK camera result undoes the split made before the camera opened.
			cancelUploadPhotos();
		}
	}

	public void postUploadPatientTopicPics(final String filePath) {
		UploadFile file = new UploadFile(filePath);
		file.setFileName(FileUtil.createFileName(filePath));
		// Uploads to the patient's topic picture endpoint; only success is handled here, passing
		// the local path so postPictureSuccess can find the matching blocks.
		KKHVolleyClient.newConnection(String.format("patients/%d/topics/upload_pic/", Patient.getPK())).doUploadFile(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				String url = json.optString("url");
				postPictureSuccess(filePath, url);
			}
		}, file);
	}

	/**
	 * 上传话题内容
	 * 
	 * @param title
	 * @param content
	 */
	private void postCreatePatientTopic(String title, String content) {
		// Sends organization_pk, title and the built content. On success it posts two update
		// events so organization screens can refresh, then closes the editor.
		KKHVolleyClient.newConnection(String.format("patients/%d/topics/create/", Patient.getPK()))
				.addParameter("organization_pk", mOrganizationPk).addParameter("title", title)
				.addParameter("content", content).doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						eventBus.post(new UpdateOrganizationDetailEvent());
						eventBus.post(new UpdateOrganizationsEvent());
						finish();
					}
				});
	}

	public void onEvent(FaceViewEvent event) {
		// Backspace is skipped when the current field holds only blank text; "send_type" events
		// are ignored.
		if (event.getType().equals("delete_type")) {
			String content = mCurrentEditView.getText().toString();
			if (StringUtil.isNotBlank(content)) {
				FacesView.backspace(mCurrentEditView);
			}
		} else if (event.getType().equals("face_type")) {
			// Emoji go into whichever field is current, including the title.
			FacesView.input(mCurrentEditView, event.getEmojicon());
		} else if (event.getType().equals("send_type")) {

		}
	}

	/**
	 * Shows the chosen images at the tagged insert point and then uploads each one; the upload
	 * callbacks later fill in their URLs.
	 */
	public void onEvent(SendMessagesEvent event) {
		// 显示图片
		addImageViews(event.getChoiceImages());
		// 添加上传图片
		for (String picPath : event.getChoiceImages()) {
			postUploadPatientTopicPics(picPath);
		}
	}

	/**
	 * 取消图片处理
	 * 
	 * @param event
	 */
	public void onEvent(CancelPhoto4EditTopicEvent event) {
		// Undoes the pending split when photo choice is cancelled.
		cancelUploadPhotos();
	}

	@Override
	public void onBackPressed() {
		// Mirrors the back button in the action bar: confirm when anything was entered, otherwise
		// close at once.
		if (isTitleEnable() || (isContentEnable())) {
			showAlertDialogBeforeQuit();
		} else {
			super.onBackPressed();
		}
	}
}
