/*
 * Shows one story item from the local database as a scrollable page, with a picture, a
 * description, a page count, reading and video buttons, and arrows to the neighbouring items.
 * onCreateView caches the activity and layout handles, then loadLocal clears the containers and
 * loadBlock rebuilds every view in code from the option, stream, item, picture, URL and last-read
 * records. The light and fontType fields, read from the option record, decide the colours and the
 * font label, and the day/night toggle writes the option back and calls loadLocal again. When a
 * cached picture file is missing or unreadable, the inner DownloadImageTask fetches it in the
 * background, sets it on the image view found by id and saves it for later loads. onDetach removes
 * the last-read record and refreshes the list or bookmarks screen that this page covers.
 */
package com.beltator.famousstories.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.famousstories.R;
import com.beltator.famousstories.activities.MainActivity;
import com.beltator.famousstories.globals.Globals;
import com.beltator.famousstories.globals.ZCActivityLifecycle;
import com.beltator.famousstories.ui.ZCScrollView;
import com.beltator.famousstories.util.ImageProcessingFunctions;
import com.beltator.famousstories.util.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callers set idStream and idItem before committing the fragment transaction, as the click
 * handlers below do; loadBlock reads both when the view is created.
 */
public class FragmentFrontPage extends Fragment implements ZCActivityLifecycle {
	View rootView;
	MainActivity activity;
	/**
	 * Server ids of the stream and the item; they are matched against DB_COL_SRV_ID, never against
	 * the local DB_COL_ID.
	 */
	public String idItem, idStream;
	/**
	 * Tag used for this page in fragment transactions and back-stack entries.
	 */
	public static String NAME="frontPage";
	/**
	 * View id given to the picture ImageView; DownloadImageTask receives it as a decimal string
	 * and uses it to find that view again.
	 */
	public static int IMG_PREFIX = 3000;
	public static int ZC_IMG_PREFIX = 4000;
	ZCScrollView sv;
	RelativeLayout rlParent, rlOverlay;
	LinearLayout llContainer, llTextContainer,llPaginationTabsTop, llPaginationTabsBot, llRightOptions;
	TextView tvContent;
	/**
	 * Page texts built by paginate; loadLocal replaces it with a new list on each build, and here
	 * only its size is shown, as the page count label.
	 */
	ArrayList<String> paginationContent;
	/**
	 * Neighbour targets for the arrow buttons, filled by the navigation search in loadBlock and
	 * read when an arrow is clicked.
	 */
	String idStreamNext, idItemNext, idStreamPrev, idItemPrev;
	/**
	 * Title put back in the top bar when this page is detached; it is empty by default, and
	 * onDetach treats the empty value as the list-screen case.
	 */
	public String lastTitle = "";

	@Override
	@Nullable
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_front_page, container,
				false);
		MLog.log("inlist");
		// These calls must keep their order: storeContext sets activity, which every later step
		// uses, and storeUIHandles must find llContainer and rlParent before loadLocal builds into
		// them.
		storeContext();
		storeUIHandles();
		assignUIListeners();
		formatUI();

		// will update the UI here
		loadLocal();
		// The top bar hidden here is shown again by onDetach in both of its branches.
		activity.hideTopBar();

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Delete the last read
		HashMap<String, String> where = new HashMap<String, String>();
		where.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_LAST_READ);
		// The delete is filtered on the record type alone, so it is not limited to this item's
		// record; loadBlock writes a last-read record again whenever a page is built.
		if (activity.dbC != null) {
			if (activity.dbC.isOpen()) {
				activity.dbC.isAvailable();
				activity.dbC.deleteRecord(where);
			}
		}

		// An empty lastTitle puts back the title already in the top bar and reloads the list
		// fragment if one is attached. A non-empty lastTitle reloads the bookmarks fragment
		// instead and shows lastTitle.
		if (lastTitle.equals("")) {
			
			activity.setNav(1, activity.tvTitle.getText().toString());
			activity.showTopBar();

			FragmentList fragList = (FragmentList) activity.fragMgr
					.findFragmentByTag(FragmentList.NAME);
			if (fragList != null) {
				fragList.loadLocal();
			}

		} else {
			// check for favourite fragment and then update its state
			FragmentBookMarks bookmark = (FragmentBookMarks) activity.fragMgr
					.findFragmentByTag(FragmentBookMarks.NAME);
			if (bookmark != null) {
				bookmark.loadLocal();
			}

			activity.setNav(1, lastTitle);
			activity.showTopBar();
		}

	}

	public void loadBlock(int BEGIN) {
		// Message 1 goes out here and message 0 at the end of this method on every path; the
		// picture step sends one more 0 before that.
		activity.handlerLoading.sendEmptyMessage(1);
		
		// read the options
		HashMap<String, String> whereOp = new HashMap<String, String>();
		whereOp.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_OPTION);
		ArrayList<HashMap<String, String>> recordsOptions = null;
		// Each query below is guarded the same way: without an open dbC the result stays null and
		// the section that needs it is skipped.
		if (activity.dbC != null) {
			if (activity.dbC.isOpen()) {
				activity.dbC.isAvailable();
				recordsOptions = activity.dbC.retrieveRecords(whereOp);
			}
		}
		
		// Only the first option record is read. Its title sets light (true only for OPT_LIGHT,
		// false for any other value), its sub column holds fontSize and its content column holds
		// fontType. A null or empty column gives 0, and a non-numeric value makes Integer.parseInt
		// throw NumberFormatException.
		if (recordsOptions != null && recordsOptions.size() > 0) {
				HashMap<String, String> optionRecord = recordsOptions.get(0);
				MLog.log("Options Title : " + optionRecord.get(Globals.DB_COL_TITLE));
				if(optionRecord.get(Globals.DB_COL_TITLE).equals(Globals.OPT_LIGHT)){
					light = true;
				}else {
					light = false;
				}
				
				if(optionRecord.get(Globals.DB_COL_SUB) != null) {
					if (!optionRecord.get(Globals.DB_COL_SUB).equals(""))
						fontSize = Integer.parseInt(optionRecord.get(Globals.DB_COL_SUB));
					else fontSize = 0;
				} else {
					fontSize = 0;
				}
				if(optionRecord.get(Globals.DB_COL_CONTENT) != null) {
					
					if (!optionRecord.get(Globals.DB_COL_CONTENT).equals(""))
						fontType = Integer.parseInt(optionRecord.get(Globals.DB_COL_CONTENT));
					else fontType = 0;
					
				} else {
					fontType = 0;
				}
				MLog.log("Options FontType : " + fontType);
			
		}

		// read the stream
		HashMap<String, String> where = new HashMap<String, String>();
		where.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
		where.put(Globals.DB_COL_SRV_ID, idStream);
		ArrayList<HashMap<String, String>> records = null;
		if (activity.dbC != null) {
			if (activity.dbC.isOpen()) {
				activity.dbC.isAvailable();
				records = activity.dbC.retrieveRecords(where);
			}
		}
		// The stream is found by its server id, but its items are linked through the local
		// DB_COL_ID read from the same record, so the item query needs both ids.
		if (records != null && records.size() >= 1) {
			HashMap<String, String> recordStreams = records.get(0);
			String title = recordStreams.get(Globals.DB_COL_NAME);
			String idS = recordStreams.get(Globals.DB_COL_ID);
			activity.setNav(1, title);

			// Query the Items related to the Stream and subsequent process
			HashMap<String, String> whereItems = new HashMap<String, String>();
			whereItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
			whereItems.put(Globals.DB_COL_FOREIGN_KEY, idS);
			whereItems.put(Globals.DB_COL_SRV_ID, idItem);
			ArrayList<HashMap<String, String>> recordsItems = null;
			if (activity.dbC != null) {
				if (activity.dbC.isOpen()) {
					activity.dbC.isAvailable();
					recordsItems = activity.dbC.retrieveRecords(whereItems);
				}
			}
			// The page is built only when exactly one item matches the stream and item ids. No
			// match, or a duplicate, leaves the container empty, and only the closing loading
			// message is sent.
			if (recordsItems != null && recordsItems.size() == 1) {

				int thumbnailSize = Globals.SCREEN_WIDTH / 7;
				thumbnailSize -= activity.dpToPixels(Globals.MARGIN);
				
				int imgId = IMG_PREFIX;
					HashMap<String, String> recordsSingle = recordsItems.get(0);
					String cattitle = recordsSingle.get(Globals.DB_COL_TITLE);
					String catdesc = recordsSingle.get(Globals.DB_COL_SUB);
					String catlink = recordsSingle.get(Globals.DB_COL_CONTENT);
					String catId = recordsSingle.get(Globals.DB_COL_ID);
					final String strIdItem = recordsSingle.get(Globals.DB_COL_SRV_ID);
					MLog.log("Title = " + cattitle);

					// Sizes come from the screen width. With SCREEN_WIDTH 1080, imgHeight is 810,
					// marginWidth is 1080/16 = 67 after integer division, and width is 1080 - 2*67
					// = 946.
					int imgHeight = 3*Globals.SCREEN_WIDTH/4;
					int marginWidth = Globals.SCREEN_WIDTH/16;
					int width = Globals.SCREEN_WIDTH - marginWidth*2;
					
					// Each built page logs a VIEW_ITEM analytics event with the item id written as
					// stream-item, the item title as the name and the stream name as the category.
					Bundle params = new Bundle();
			        params.putString(FirebaseAnalytics.Param.ITEM_ID, idStream + "-" + strIdItem);
			        params.putString(FirebaseAnalytics.Param.ITEM_NAME, cattitle);
			        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, title);
			        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
			        
					// When light is true the page gets a black background and white text. Each
					// view below repeats this choice, and a few panels take the opposite colour so
					// they stand out.
					if(light){
						rlParent.setBackgroundColor(getResources().getColor(R.color.black));
					}else{
						rlParent.setBackgroundColor(getResources().getColor(R.color.white));
					}
					
					// row holding the options menu icon
					LinearLayout li = new LinearLayout(activity.context);
					// Top row, aligned right, that holds only the menu icon tvRight.
					LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					li.setLayoutParams(params1);
					li.setOrientation(LinearLayout.HORIZONTAL);
					li.setPadding(0, 0, 0, 0);
					li.setGravity(Gravity.RIGHT);
					llContainer.addView(li);
		
					// heading
					LinearLayout heading = new LinearLayout(activity.context);
					// Heading row holding the item title.
					LinearLayout.LayoutParams headingp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					
					heading.setLayoutParams(headingp);
					heading.setOrientation(LinearLayout.HORIZONTAL);
					heading.setPadding(0, 0, 0, 0);
					heading.setGravity(Gravity.CENTER);
					llContainer.addView(heading);
					
					TextView tvhead = new TextView(activity.context);
					tvhead.setText(cattitle);
					LinearLayout.LayoutParams paramsLLHead = new LinearLayout.LayoutParams(
							0, LayoutParams.WRAP_CONTENT);
					// A weight of 10 with zero width lets the title take all the free width of the
					// heading row.
					paramsLLHead.weight = 10;
					paramsLLHead.setMargins(marginWidth, marginWidth, marginWidth,
							marginWidth);
					tvhead.setLayoutParams(paramsLLHead);
					tvhead.setTextAppearance(
							activity.context,
							android.R.style.TextAppearance_DeviceDefault_Widget_ActionMode_Title);
					if(light){
						tvhead.setTextColor(getResources().getColor(R.color.white));
					}else{
						tvhead.setTextColor(getResources().getColor(R.color.black));
					}
					tvhead.setTypeface(activity.tfReadR);
					tvhead.setPadding(0, 0, 0, 0);
					tvhead.setGravity(Gravity.LEFT);
					heading.addView(tvhead);
											
					// The title is shrunk to 70% of the size set by the text appearance; for
					// example, 40 px becomes 28 px.
					float headTextSize = tvhead.getTextSize();
					tvhead.setTextSize(TypedValue.COMPLEX_UNIT_PX, headTextSize*0.7f);
					
					// rlOverlay is a translucent layer over the whole page that starts hidden. A
					// new one is created on every build, which is why loadLocal first removes the
					// old one from rlParent.
					rlOverlay = new RelativeLayout(activity.context);
					RelativeLayout.LayoutParams rlparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					rlOverlay.setLayoutParams(rlparam);
					
					rlOverlay.setBackgroundColor(getResources().getColor(R.color.translucent));
					
					rlParent.addView(rlOverlay);
					rlOverlay.setVisibility(View.GONE);
					
					TextView tvRight = new TextView(activity.context);
					// The heading text is set again here, now upper-cased, so the heading shows
					// the title in capitals.
					tvhead.setText(cattitle.toUpperCase());
					LinearLayout.LayoutParams paramsRight = new LinearLayout.LayoutParams(
							0, LayoutParams.MATCH_PARENT);
					paramsRight.weight = 2;
					tvRight.setLayoutParams(paramsRight);
					tvRight.setTextAppearance(activity.context,
							android.R.style.TextAppearance_DeviceDefault_Large);
					tvRight.setTypeface(activity.tfIcomoon);
					if(light){
						tvRight.setTextColor(getResources().getColor(R.color.white));
					}else{
						tvRight.setTextColor(getResources().getColor(R.color.black));
					}
					
					// The menu icon is a glyph drawn with the icon typeface set just above.
					tvRight.setText(String.valueOf(Globals.FONT_CHAR_RIGHT_MENU)); 
					tvRight.setPadding(marginWidth*2, marginWidth, marginWidth, 0);
					tvRight.setGravity(Gravity.TOP | Gravity.RIGHT);
					li.addView(tvRight);
					
					// llRightOptions is the 250 dp options panel pinned to the top right of
					// rlParent. It is added after rlOverlay, and a RelativeLayout draws later
					// children on top, so the panel sits above the overlay and gets its own taps.
					llRightOptions = new LinearLayout(activity.context);
					RelativeLayout.LayoutParams paramsRightOptions = new RelativeLayout.LayoutParams(
							activity.dpToPixels(250), LayoutParams.WRAP_CONTENT);
					paramsRightOptions.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					paramsRightOptions.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
					paramsRightOptions.setMargins(0, marginWidth*3, marginWidth, 0);
					llRightOptions.setLayoutParams(paramsRightOptions);
					
					if(light){
						llRightOptions.setBackgroundColor(getResources().getColor(R.color.white));
					}else{
						llRightOptions.setBackgroundColor(getResources().getColor(R.color.black));
					}
					llRightOptions.setPadding(marginWidth/10, marginWidth/10, marginWidth/10, marginWidth/10);
					llRightOptions.setOrientation(LinearLayout.VERTICAL);
					rlParent.addView(llRightOptions);

		 		// A tap opens the overlay and the panel together only when both are hidden; in any
		 		// other state it hides both, so the two stay in step.
		 		tvRight.setOnClickListener(new View.OnClickListener() {
						
							@Override
							public void onClick(View v) {
								if(llRightOptions.getVisibility() == View.GONE && rlOverlay.getVisibility() ==View.GONE){
									rlOverlay.setVisibility(View.VISIBLE);
									llRightOptions.setVisibility(View.VISIBLE);
								}else{
									rlOverlay.setVisibility(View.GONE);
									llRightOptions.setVisibility(View.GONE);
								}
							}
						});

		 		// A tap anywhere on the overlay closes the menu.
		 		rlOverlay.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						rlOverlay.setVisibility(View.GONE);
						llRightOptions.setVisibility(View.GONE);
					}
				});
		 		
		 		// day / night option
		 		LinearLayout llDayNight = new LinearLayout(activity.context);
		 		// The day/night row takes the colour opposite to the panel, so it reads as a
		 		// button inside it.
		 		LinearLayout.LayoutParams paramsDN = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
		 		paramsDN.setMargins(0, 0, 0, marginWidth/10);
		 		llDayNight.setLayoutParams(paramsDN);
		 		if(light){
		 			llDayNight.setBackgroundColor(getResources().getColor(R.color.black));
				}else{
					llDayNight.setBackgroundColor(getResources().getColor(R.color.white));
				}
		 		llDayNight.setOrientation(LinearLayout.HORIZONTAL);
		 		llRightOptions.addView(llDayNight);
					
				final TextView tvDNIcon = new TextView(activity.context);
				LinearLayout.LayoutParams paramsDNIcon = new LinearLayout.LayoutParams(0,
						LayoutParams.WRAP_CONTENT);
				paramsDNIcon.weight = 1;
				paramsDNIcon.setMargins(marginWidth / 2, marginWidth / 2, 0, marginWidth / 2);
				tvDNIcon.setLayoutParams(paramsDNIcon);
				tvDNIcon.setTextAppearance(activity.context,
						android.R.style.TextAppearance_DeviceDefault_Large);
				
				tvDNIcon.setTypeface(activity.tfIcomoon);
				
				// The icon shows the sun when light is true and the moon otherwise. The click
				// handler below reads this glyph back to decide which value to store.
				if(light){
					tvDNIcon.setTextColor(getResources().getColor(R.color.white));
					tvDNIcon.setText(String.valueOf(Globals.FONT_CHAR_SUN));
				}else{
					tvDNIcon.setTextColor(getResources().getColor(R.color.black));
					tvDNIcon.setText(String.valueOf(Globals.FONT_CHAR_MOON));
				}
				tvDNIcon.setGravity(Gravity.CENTER);

				llDayNight.addView(tvDNIcon);
				
				TextView tvDNText = new TextView(activity.context);
				LinearLayout.LayoutParams paramsDNText = new LinearLayout.LayoutParams(0, 3*marginWidth/2);
				paramsDNText.weight = 4;
				paramsDNText.setMargins(0, marginWidth/2, marginWidth/2, marginWidth/2);
				tvDNText.setLayoutParams(paramsDNText);
				tvDNText.setTextAppearance(activity.context,
						android.R.style.TextAppearance_DeviceDefault_Large);
				tvDNText.setTypeface(activity.tfReadR);
				if(light){
					tvDNText.setTextColor(getResources().getColor(R.color.white));
					tvDNText.setText("Day Mode");
				}else{
					tvDNText.setTextColor(getResources().getColor(R.color.black));
					tvDNText.setText("Night Mode");
				}
				
				tvDNText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				
		 		llDayNight.addView(tvDNText);
		 		llDayNight.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Toggle the stored light/dark option and reload
						HashMap<String, String> mapWhere = new HashMap<String, String>();
						mapWhere.put(Globals.DB_COL_TYPE,
								Globals.DB_RECORD_TYPE_OPTION);
						HashMap<String, String> mapWhat = new HashMap<String, String>();
						// The current icon picks the stored value: a moon stores OPT_LIGHT and a
						// sun stores OPT_DARK, while any other text leaves mapWhat empty. The
						// update is filtered on the option type, so it changes the option record
						// whose title loadBlock reads.
						if (tvDNIcon.getText().toString().equals(String.valueOf(Globals.FONT_CHAR_MOON))) {

							mapWhat.put(Globals.DB_COL_TITLE, Globals.OPT_LIGHT);

						} else if(tvDNIcon.getText().toString().equals(String.valueOf(Globals.FONT_CHAR_SUN))) {
							mapWhat.put(Globals.DB_COL_TITLE, Globals.OPT_DARK);

						}
						if (activity.dbC != null) {
							if (activity.dbC.isOpen()) {
								activity.dbC.isAvailable();
								activity.dbC.updateRecord(mapWhat, mapWhere);
							}
						}
						
						// The menu is closed before loadLocal rebuilds the page with the colours
						// from the updated option record.
						rlOverlay.setVisibility(View.GONE);
						llRightOptions.setVisibility(View.GONE);
						loadLocal();
						return;
										
					}
				});
		 		// font option
		 		LinearLayout llFontType = new LinearLayout(activity.context);
		 		LinearLayout.LayoutParams paramsFT = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
		 		paramsFT.setMargins(0, 0, 0, 0);
		 		llFontType.setLayoutParams(paramsFT);
		 		if(light){
		 			llFontType.setBackgroundColor(getResources().getColor(R.color.black));
				}else{
					llFontType.setBackgroundColor(getResources().getColor(R.color.white));
				}
		 		llFontType.setOrientation(LinearLayout.HORIZONTAL);
		 		llRightOptions.addView(llFontType);
					
				final TextView tvFontIcon = new TextView(activity.context);
				LinearLayout.LayoutParams lFontIcon = new LinearLayout.LayoutParams(0,
						LayoutParams.WRAP_CONTENT);
				lFontIcon.weight = 1;
				lFontIcon.setMargins(marginWidth / 2, marginWidth / 2, 0, marginWidth / 2);
				tvFontIcon.setLayoutParams(lFontIcon);
				tvFontIcon.setTextAppearance(activity.context,
						android.R.style.TextAppearance_DeviceDefault_Large);
				
				tvFontIcon.setTypeface(activity.tfIcomoon);
				if(light){
					tvFontIcon.setTextColor(getResources().getColor(R.color.white));
				}else{
					tvFontIcon.setTextColor(getResources().getColor(R.color.black));
				}
				tvFontIcon.setText(String.valueOf(Globals.FONT_CHAR_FONT_TYPE));
				tvFontIcon.setGravity(Gravity.CENTER);

				llFontType.addView(tvFontIcon);
				
				
				TextView tvFontText = new TextView(activity.context);
				// The label height is 3*marginWidth, for example 201 px when marginWidth is 67,
				// which leaves room for the two lines set below.
				LinearLayout.LayoutParams paramsFontText = new LinearLayout.LayoutParams(0, 3*marginWidth);
				paramsFontText.weight = 4;
				paramsFontText.setMargins(0, marginWidth/2, marginWidth/2, marginWidth/2);
				tvFontText.setLayoutParams(paramsFontText);
				tvFontText.setTextAppearance(activity.context,
						android.R.style.TextAppearance_DeviceDefault_Large);
				tvFontText.setTypeface(activity.tfReadR);
				if(light){
					tvFontText.setTextColor(getResources().getColor(R.color.white));
					
				}else{
					tvFontText.setTextColor(getResources().getColor(R.color.black));
					
				}
				
				
				// fontType values 0 to 6 pick the label; any other value leaves the label empty.
				switch (fontType) {
				
				case 0:

					tvFontText.setText("Font\n(Cairo)");
					
					break;
				case 1:

					tvFontText.setText("Font\n(Lora)");
					

					break;
				case 2:

					tvFontText.setText("Font\n(Neuton)");
					

					break;
				case 3:

					tvFontText.setText("Font\n(PT Serif)");
					

					break;
				case 4:

					tvFontText.setText("Font\n(Rubik)");
					

					break;
				case 5:

					tvFontText.setText("Font\n(Sanchez)");
					

					break;
				case 6:

					tvFontText.setText("Font\n(Source Sans)");
					
					break;
				}
				
				tvFontText.setLines(2);
				tvFontText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				
				llFontType.addView(tvFontText);
				
		 		llFontType.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The handler closes the menu after toggleFont; it does not rebuild the
						// page or change the label itself.
						activity.toggleFont();
						
						
						rlOverlay.setVisibility(View.GONE);
						llRightOptions.setVisibility(View.GONE);
						
										
					}
				
				});
		 		// The panel starts hidden, and tvRight opens it.
		 		llRightOptions.setVisibility(View.GONE);
		 		
					// image here
					ImageView iv = new ImageView(activity.context);
					// url stays empty unless a picture record is found below.
					String url = "";
					HashMap<String, String> where2 = new HashMap<String, String>();
					where2.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PICTURE);
					where2.put(Globals.DB_COL_FOREIGN_KEY, catId);
					ArrayList<HashMap<String, String>> records2 = null;
					if (activity.dbC.isOpen()) {
						activity.dbC.isAvailable();
						records2 = activity.dbC.retrieveRecords(where2);
					}
					// The picture block is added only when the item has at least one picture
					// record. The image view first shows the no_thumbnail placeholder, until a
					// bitmap is set further down or by DownloadImageTask.
					if (records2.size() > 0) {

						LinearLayout pc = new LinearLayout(activity.context);
						LinearLayout.LayoutParams paramsPC = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						paramsPC.setMargins(0, 0, 0, 0);
						pc.setLayoutParams(paramsPC);
						pc.setOrientation(LinearLayout.VERTICAL);
						llContainer.addView(pc);

						RelativeLayout brc = new RelativeLayout(activity.context);
						LinearLayout.LayoutParams paramsIboX = new LinearLayout.LayoutParams(
								width,
								imgHeight);
						paramsIboX.setMargins(marginWidth, 0, marginWidth, 0);
						brc.setLayoutParams(paramsIboX);
						if(light){
							brc.setBackgroundColor(getResources().getColor(R.color.white));
						}else{
							brc.setBackgroundColor(getResources().getColor(R.color.black));
						}
						
						pc.addView(brc);
						
						// The image is 2 px smaller than its box in each direction and centred
						// with 1 px margins, so the box colour shows as a thin frame.
						RelativeLayout.LayoutParams paramsIbo = new RelativeLayout.LayoutParams(
								width - 2,
								imgHeight - 2);

						paramsIbo.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						paramsIbo.setMargins(1, 1, 1, 1);
						iv.setPadding(2, 2, 2, 2);
						iv.setLayoutParams(paramsIbo);

						// This is the id DownloadImageTask looks up to place a downloaded bitmap.
						iv.setId(imgId);
						iv.setScaleType(ScaleType.CENTER_CROP);
						iv.setImageDrawable(getResources().getDrawable(
								R.mipmap.no_thumbnail));
						// setCropToPadding first appeared in API level 16. On older platforms the
						// call throws NoSuchMethodError, which is caught so the page still builds.
						try {
							iv.setCropToPadding(true);
						} catch (NoSuchMethodError e) {
						}
						brc.addView(iv);
					}
					// The description row is added only when the text is not empty.
					if (catdesc.length() > 0) {
						
						TextView tvUrlDesc = new TextView(activity.context);
						tvUrlDesc.setTextAppearance(activity.context,
								android.R.style.TextAppearance_DeviceDefault_Medium);
						if(light){
							tvUrlDesc.setTextColor(getResources().getColor(R.color.white));
						}else{
							tvUrlDesc.setTextColor(getResources().getColor(R.color.black));
						}
		
						tvUrlDesc.setText(catdesc);
						tvUrlDesc.setTypeface(activity.tfReadR);
		
						tvUrlDesc.setPadding(marginWidth, marginWidth / 2, marginWidth, marginWidth / 2);
						tvUrlDesc.setLineSpacing(0, 1.2f);
						llContainer.addView(tvUrlDesc);
					}
					
					
					TextView tvStreamName = new TextView(activity.context);
					LinearLayout.LayoutParams paramsStreamName = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					tvStreamName.setLayoutParams(paramsStreamName);
					tvStreamName.setTextAppearance(activity.context,
							android.R.style.TextAppearance_DeviceDefault_WindowTitle);
					tvStreamName.setPadding(marginWidth, marginWidth / 2, marginWidth, marginWidth / 2);
					if(light){
						tvStreamName.setTextColor(getResources().getColor(R.color.white));
					}else{
						tvStreamName.setTextColor(getResources().getColor(R.color.black));
					}
					tvStreamName.setText(title);
					tvStreamName.setTypeface(activity.tfReadR);
					tvStreamName.setGravity(Gravity.LEFT);
					llContainer.addView(tvStreamName);
					// The stream name is shown at 60% of its text appearance size.
					float streamNameTextSize = tvStreamName.getTextSize();
					tvStreamName.setTextSize(TypedValue.COMPLEX_UNIT_PX, streamNameTextSize*0.6f);
					
					
					// Line-break tags in the stored content become newline characters before the
					// text is split into pages.
					String strContent = catlink.replace("<br />", "\n");
					MLog.log("Content before Pagination : "+ strContent);
					paginate(strContent);
					
					// The label reads "1 Page" or "N Pages"; empty content gives no pages and so
					// no label.
					if (paginationContent.size()>0){
						
						TextView tvPages = new TextView(activity.context);
						LinearLayout.LayoutParams paramsPages = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						tvPages.setLayoutParams(paramsPages);
						tvPages.setTextAppearance(activity.context,
								android.R.style.TextAppearance_DeviceDefault_WindowTitle);
						tvPages.setPadding(marginWidth, marginWidth, marginWidth, marginWidth);
						if(light){
							tvPages.setTextColor(getResources().getColor(R.color.white));
						}else{
							tvPages.setTextColor(getResources().getColor(R.color.black));
						}
						if (paginationContent.size() == 1) tvPages.setText(paginationContent.size() + " Page" );
						else tvPages.setText(paginationContent.size() + " Pages");
						tvPages.setTypeface(activity.tfReadR);
						tvPages.setGravity(Gravity.LEFT);
						llContainer.addView(tvPages);
						
						
					}
					
					// Read button that leads to the full text of the item.
					RelativeLayout llReading = new RelativeLayout(activity.context);
					LinearLayout.LayoutParams paramsReading = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
					paramsReading.setMargins(marginWidth, 0, 0, 0);
					llReading.setLayoutParams(paramsReading);
					if(light){
						llReading.setBackgroundColor(getResources().getColor(R.color.white));
					}else{
						llReading.setBackgroundColor(getResources().getColor(R.color.black));
					}
					llReading.setPadding(marginWidth / 10, marginWidth / 10, marginWidth / 10, marginWidth / 10);
					llContainer.addView(llReading);
					
					TextView tvRead = new TextView(activity.context);
					RelativeLayout.LayoutParams paramsRead = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					paramsRead.setMargins(0, 0, 0, 0);
					paramsRead.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					tvRead.setLayoutParams(paramsRead);
					tvRead.setTextAppearance(activity.context,
							android.R.style.TextAppearance_DeviceDefault_WindowTitle);
					if(light){
						tvRead.setTextColor(getResources().getColor(R.color.white));
						tvRead.setBackgroundColor(getResources().getColor(R.color.black));
					}else{
						tvRead.setTextColor(getResources().getColor(R.color.black));
						tvRead.setBackgroundColor(getResources().getColor(R.color.white));
					}
					tvRead.setTypeface(activity.tfReadR);
					tvRead.setPadding(marginWidth, marginWidth/4, marginWidth, marginWidth/4);
					tvRead.setText("Read");
					tvRead.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					llReading.addView(tvRead);
					
					
					
					// Opens the details fragment for this item in this fragment's parent
					// container, with a back-stack entry so that back returns here.
					llReading.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							FragmentDetails fragDetail = new FragmentDetails();
							fragDetail.idItem = strIdItem;
							fragDetail.idStream = idStream;
						
							activity.fragMgr
									.beginTransaction()
									.add(((ViewGroup) getView().getParent())
											.getId(), fragDetail, FragmentDetails.NAME)
									.addToBackStack(FragmentDetails.NAME).commit();

						}

					});

					// Bottom row holding the previous and next arrows, each with weight 1 so they
					// split the width evenly.
					LinearLayout llBottom = new LinearLayout(activity.context);
					LinearLayout.LayoutParams paramsBottom = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					paramsBottom.setMargins(0,activity.dpToPixels(Globals.MARGIN)*2,0,activity.dpToPixels(Globals.MARGIN)*2);
					llBottom.setLayoutParams(paramsBottom);
					llBottom.setOrientation(LinearLayout.HORIZONTAL);
			
					llContainer.addView(llBottom);
					TextView tvPrevItem = new TextView(activity.context);
					LinearLayout.LayoutParams paramsPrevT = new LinearLayout.LayoutParams(
							0, LayoutParams.WRAP_CONTENT);
					paramsPrevT.weight = 1;
					tvPrevItem.setLayoutParams(paramsPrevT);
					tvPrevItem
							.setTextAppearance(
									activity.context,
									android.R.style.TextAppearance_DeviceDefault_Large);
					if(light){
						tvPrevItem.setTextColor(getResources().getColor(R.color.white));
					}else{
						tvPrevItem.setTextColor(getResources().getColor(R.color.black));
					}
					tvPrevItem.setTypeface(activity.tfIcomoon);
					tvPrevItem
							.setText(Character.toString(Globals.FONT_CHAR_LEFT_DOUBLE));
					tvPrevItem.setPadding(activity.dpToPixels(Globals.SPACING), 0,
							0, activity.dpToPixels(Globals.SPACING));
					tvPrevItem.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					llBottom.addView(tvPrevItem);

					TextView tvNextItem = new TextView(activity.context);
					LinearLayout.LayoutParams paramsNextT = new LinearLayout.LayoutParams(
							0, LayoutParams.WRAP_CONTENT);
					paramsNextT.weight = 1;
					tvNextItem.setLayoutParams(paramsNextT);
					tvNextItem
							.setTextAppearance(
									activity.context,
									android.R.style.TextAppearance_DeviceDefault_Large);
					if(light){
						tvNextItem.setTextColor(getResources().getColor(R.color.white));
					}else{
						tvNextItem.setTextColor(getResources().getColor(R.color.black));
					}
					tvNextItem.setTypeface(activity.tfIcomoon);
					tvNextItem
							.setText(Character.toString(Globals.FONT_CHAR_RIGHT_DOUBLE));
					tvNextItem.setPadding(0, 0,
							activity.dpToPixels(Globals.SPACING),
							activity.dpToPixels(Globals.SPACING));
					tvNextItem.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
					llBottom.addView(tvNextItem);
					

					// Find the previous and next items
					HashMap<String, String> whereNavItems = new HashMap<String, String>();
					// All items of the current stream are fetched in stored order and scanned for
					// the current item's server id; its index r decides the neighbours. For items
					// [a, b, c] with b current (r = 1), previous is a and next is c, both in this
					// stream.
					whereNavItems.put(Globals.DB_COL_TYPE,
							Globals.DB_RECORD_TYPE_ITEM);
					whereNavItems.put(Globals.DB_COL_FOREIGN_KEY, idS);
			
					ArrayList<HashMap<String, String>> recordsItemsNav = null;
					if (activity.dbC != null) {
						if (activity.dbC.isOpen()) {
							activity.dbC.isAvailable();
							recordsItemsNav = activity.dbC
									.retrieveRecords(whereNavItems);
						}
					}
					MLog.log("Current Items Size : " + recordsItemsNav.size());
					for (int r = 0; r < recordsItemsNav.size(); r++) {

						HashMap<String, String> recordsSingleNav = recordsItemsNav
								.get(r);
						String catIdNav = recordsSingleNav
								.get(Globals.DB_COL_SRV_ID);
						if (catIdNav.equals(String.valueOf(strIdItem))) {
							MLog.log("Current Item : " + r);
							// Not the first item, so previous is the item just before it in the
							// same stream.
							if (r != 0) {
								idItemPrev = recordsItemsNav.get(r - 1).get(
										Globals.DB_COL_SRV_ID);
								idStreamPrev = idStream;

								// Last item of the stream, so next must come from the following
								// stream, found by scanning the stream records.
								if (r == recordsItemsNav.size() - 1) {
									
									// retrieve all the streams to obtain the Id
									// of the Next Stream
									
									HashMap<String, String> whereStreams = new HashMap<String, String>();
									whereStreams.put(Globals.DB_COL_TYPE,
											Globals.DB_RECORD_TYPE_STREAM);
									records = null;
									if (activity.dbC != null) {
										if (activity.dbC.isOpen()) {
											activity.dbC.isAvailable();
											records = activity.dbC
													.retrieveRecords(whereStreams);
										}
									}
									// Streams before NUM_INIT_STREAMS are never neighbours. Next
									// is hidden when this is the last stream, or when the
									// following stream's name contains youtube or wallpaper in any
									// case, or when that stream has no items. INVISIBLE keeps its
									// space in the row.
									for (int s = Globals.NUM_INIT_STREAMS; s < records
											.size(); s++) {
										HashMap<String, String> streamRecord = records
												.get(s);
										String idStreamAt = streamRecord
												.get(Globals.DB_COL_SRV_ID);
										String idStreamCurrent = String.valueOf(idStream);
										if (idStreamAt.equals(idStreamCurrent)) {
											if (s == records.size() - 1) {
												tvNextItem
														.setVisibility(View.INVISIBLE);
											} else if ((records.get(s+1).get(Globals.DB_COL_NAME).toLowerCase().contains("youtube"))||(records.get(s+1).get(Globals.DB_COL_NAME).toLowerCase().contains("wallpaper"))){
												tvNextItem
												.setVisibility(View.INVISIBLE);
												
											}else {
												// The next target is the first item of the following
												// stream, found through that stream's local
												// DB_COL_ID.
												idStreamNext = records.get(s + 1)
														.get(Globals.DB_COL_SRV_ID);
												String idS1= records.get(s + 1)
														.get(Globals.DB_COL_ID);
												// for each stream retrieve
												// the Items that correspond
												// to it
												HashMap<String, String> whereItemsNxt = new HashMap<String, String>();
												whereItemsNxt.put(
														Globals.DB_COL_TYPE,
														Globals.DB_RECORD_TYPE_ITEM);
												whereItemsNxt.put(
														Globals.DB_COL_FOREIGN_KEY,
														idS1);
												ArrayList<HashMap<String, String>> recordsItemsNxt = null;
												if (activity.dbC != null) {
													if (activity.dbC.isOpen()) {
														activity.dbC
																.isAvailable();
														recordsItemsNxt = activity.dbC
																.retrieveRecords(whereItemsNxt);
													}
												}

												if (recordsItemsNxt.size() > 0)
													idItemNext = recordsItemsNxt.get(0).get(Globals.DB_COL_SRV_ID);
												else
													tvNextItem.setVisibility(View.INVISIBLE);
											}
										}
									}
								} else {
									// Otherwise next is simply the following item in the same
									// stream.
									MLog.log("Current Item Next : " + r);
									idItemNext = recordsItemsNav.get(r + 1)
											.get(Globals.DB_COL_SRV_ID);
									idStreamNext = idStream;
								}
							} else {

								// first item: check for the id of the previous stream
								HashMap<String, String> whereStreams = new HashMap<String, String>();
								// On the first item, previous moves to the last item of the
								// preceding stream. At index NUM_INIT_STREAMS there is none, and a
								// preceding stream may have no items; then the Previous arrow is
								// hidden.
								whereStreams.put(Globals.DB_COL_TYPE,
										Globals.DB_RECORD_TYPE_STREAM);
								records = null;
								if (activity.dbC != null) {
									if (activity.dbC.isOpen()) {
										activity.dbC.isAvailable();
										records = activity.dbC
												.retrieveRecords(whereStreams);
									}
								}
								// If the current stream is at index NUM_INIT_STREAMS + 2 of the
								// stream list, previous becomes the last item of the stream at
								// NUM_INIT_STREAMS + 1.
								for (int s = Globals.NUM_INIT_STREAMS; s < records
										.size(); s++) {
									HashMap<String, String> streamRecord = records
											.get(s);
									String idStreamAt = streamRecord
											.get(Globals.DB_COL_SRV_ID);
									String idStreamCurrent = String.valueOf(idStream);
									if (idStreamAt.equals(idStreamCurrent)) {
										if (s == Globals.NUM_INIT_STREAMS) {
											tvPrevItem
													.setVisibility(View.INVISIBLE);
										} else {
											idStreamPrev = records.get(s - 1)
													.get(Globals.DB_COL_SRV_ID);
											// for each stream retrieve the
											// Items that correspond to it
											String idSPrev = records.get(s - 1)
													.get(Globals.DB_COL_ID);
											HashMap<String, String> whereItemsPrev = new HashMap<String, String>();
											whereItemsPrev
													.put(Globals.DB_COL_TYPE,
															Globals.DB_RECORD_TYPE_ITEM);
											whereItemsPrev
													.put(Globals.DB_COL_FOREIGN_KEY,
															idSPrev);
											ArrayList<HashMap<String, String>> recordsItemsPrev = null;
											if (activity.dbC != null) {
												if (activity.dbC.isOpen()) {
													activity.dbC
															.isAvailable();
													recordsItemsPrev = activity.dbC
															.retrieveRecords(whereItemsPrev);
												}
											}
											// The last item of the previous stream is taken, so
											// stepping back across streams lands at that stream's
											// end.
											if (recordsItemsPrev.size() > 0)
												idItemPrev = recordsItemsPrev.get(
														recordsItemsPrev.size() - 1)
														.get(Globals.DB_COL_SRV_ID);
											else
												tvPrevItem.setVisibility(View.INVISIBLE);
										}
									}
								}

								// A first item is also the last when its stream has only one item;
								// then both neighbours come from the adjacent streams.
								if (r == recordsItemsNav.size() - 1) {
									// retrieve all the streams to obtain the Id
									// of the Next Stream
									HashMap<String, String> whereStreamsNext = new HashMap<String, String>();
									whereStreamsNext.put(Globals.DB_COL_TYPE,
											Globals.DB_RECORD_TYPE_STREAM);
									records = null;
									if (activity.dbC != null) {
										if (activity.dbC.isOpen()) {
											activity.dbC.isAvailable();
											records = activity.dbC
													.retrieveRecords(whereStreamsNext);
										}
									}
									for (int s = Globals.NUM_INIT_STREAMS; s < records
											.size(); s++) {
										HashMap<String, String> streamRecord = records
												.get(s);
										String idStreamAt = streamRecord
												.get(Globals.DB_COL_SRV_ID);
										String idStreamCurrent = String.valueOf(idStream);
										if (idStreamAt.equals(idStreamCurrent)) {
											if (s == records.size() - 1) {
												tvNextItem
														.setVisibility(View.INVISIBLE);
											}else if ((records.get(s+1).get(Globals.DB_COL_NAME).toLowerCase().contains("youtube"))||(records.get(s+1).get(Globals.DB_COL_NAME).toLowerCase().contains("wallpaper"))){
												tvNextItem
												.setVisibility(View.INVISIBLE);
												
											}else {
												idStreamNext = records.get(s + 1)
														.get(Globals.DB_COL_SRV_ID);
												String idS2= records.get(s + 1)
														.get(Globals.DB_COL_ID);
												// for each stream retrieve
												// the Items that correspond
												// to it
												HashMap<String, String> whereItemsNext = new HashMap<String, String>();
												whereItemsNext.put(Globals.DB_COL_TYPE,
														Globals.DB_RECORD_TYPE_ITEM);
												whereItemsNext.put(Globals.DB_COL_FOREIGN_KEY,
														idS2);
												ArrayList<HashMap<String, String>> recordsItemsNxt = null;
												if (activity.dbC != null) {
													if (activity.dbC.isOpen()) {
														activity.dbC
																.isAvailable();
														recordsItemsNxt = activity.dbC
																.retrieveRecords(whereItemsNext);
													}
												}
												if (recordsItemsNxt.size() > 0)
													idItemNext = recordsItemsNxt
															.get(0)
															.get(Globals.DB_COL_SRV_ID);
												else
													tvNextItem.setVisibility(View.INVISIBLE);
											}
										}
									}
								} else {
									MLog.log("Current Item Next : " + r);
									MLog.log("Current Item Next : " + recordsItemsNav.get(r+1).toString());
									idItemNext = recordsItemsNav.get(r + 1).get(Globals.DB_COL_SRV_ID);
									idStreamNext = idStream;
								}

							}

						}

					}

					tvPrevItem.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							MLog.log("Navigation Previous Item : " + idItemPrev
									+ " Previous Stream : " + idStreamPrev);
							
							Bundle params = new Bundle();
					        // Analytics event for the arrow: level 0 and "Previous" here, level 1
					        // and "Next" in the other handler.
					        params.putLong("level", 0);
					        params.putString("character", "Previous");
					        activity.mFirebaseAnalytics.logEvent("level_up", params);
					        
							// This pop removes the entry for the current page, so the new page
							// replaces it instead of stacking on top. The pop is queued rather
							// than run at once, so getView below still returns this fragment's
							// view and its parent container id.
							activity.fragMgr.popBackStack();
							// When idStreamPrev holds this page's own idStream, a new front page
							// for the target item is added in its place. Otherwise one more entry
							// is popped, and a list for the target stream is added with a front
							// page on top of it, so back from the new page lands on that stream's
							// list.
							if (idStreamPrev == idStream) {
								FragmentFrontPage fragDetail = new FragmentFrontPage();
								fragDetail.idItem = idItemPrev;
								fragDetail.idStream = idStreamPrev;

								activity.fragMgr
										.beginTransaction()
										.add(((ViewGroup) getView().getParent())
												.getId(), fragDetail, NAME)
										.addToBackStack(NAME).commit();

							} else {
								activity.fragMgr.popBackStack();
								FragmentList fragList = new FragmentList();
								fragList.idStream = idStreamPrev;
								activity.fragMgr
										.beginTransaction()
										.add(((ViewGroup) getView().getParent())
												.getId(), fragList,
												FragmentList.NAME)
										.addToBackStack(FragmentList.NAME)
										.commit();

								FragmentFrontPage fragDetail = new FragmentFrontPage();
								fragDetail.idItem = idItemPrev;
								fragDetail.idStream = idStreamPrev;

								activity.fragMgr
										.beginTransaction()
										.add(((ViewGroup) getView().getParent())
												.getId(), fragDetail, NAME)
										.addToBackStack(NAME).commit();

							}
							// INTERSTITIAL_CLICKS is a static counter shared by both arrows and
							// every page. The first click preloads an ad if none is loaded. From
							// INTERSTITIAL_FREQ on, a loaded ad is shown and the count goes back
							// to 0; otherwise a new ad is requested and the count keeps rising.
							// With a frequency of 5, clicks 2 to 4 do nothing and click 5 shows
							// the ad if it is ready.
							Globals.INTERSTITIAL_CLICKS++;

							MLog.log("Inter Count : " + Globals.INTERSTITIAL_CLICKS + " Inter Freq : " + Globals.INTERSTITIAL_FREQ);

							if (Globals.INTERSTITIAL_CLICKS == 1) {
								if(!activity.mInterstitialAd.isLoaded()) {
									activity.requestNewInterstitial();
								}
							}else if (Globals.INTERSTITIAL_CLICKS >= Globals.INTERSTITIAL_FREQ) {
								if(activity.mInterstitialAd.isLoaded()){
									Globals.INTERSTITIAL_CLICKS = 0;
									activity.mInterstitialAd.show();
								}
								else {
									activity.requestNewInterstitial();

								}
							}
						}
					});

					// Mirrors the previous arrow, using the next ids as targets.
					tvNextItem.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							MLog.log("Navigation Next Item : " + idItemNext
									+ " Next Stream : " + idStreamNext);
							
							Bundle params = new Bundle();
					        params.putLong("level", 1);
					        params.putString("character", "Next");
					        activity.mFirebaseAnalytics.logEvent("level_up", params);
					        
							// Create a New Fragment Frontpage for the next item
							activity.fragMgr.popBackStack();
							// The same-stream case holds when idStreamNext was assigned from
							// idStream; otherwise the list-plus-page sequence is used, as for the
							// previous arrow.
							if (idStreamNext == idStream) {
								FragmentFrontPage fragDetail = new FragmentFrontPage();
								fragDetail.idItem = idItemNext;
								fragDetail.idStream = idStreamNext;

								activity.fragMgr
										.beginTransaction()
										.add(((ViewGroup) getView().getParent())
												.getId(), fragDetail, NAME)
										.addToBackStack(NAME).commit();

							} else {
								activity.fragMgr.popBackStack();

								FragmentList fragList = new FragmentList();
								fragList.idStream = idStreamNext;
								activity.fragMgr
										.beginTransaction()
										.add(((ViewGroup) getView().getParent())
												.getId(), fragList,
												FragmentList.NAME)
										.addToBackStack(FragmentList.NAME)
										.commit();

								FragmentFrontPage fragDetail = new FragmentFrontPage();
								fragDetail.idItem = idItemNext;
								fragDetail.idStream = idStreamNext;

								activity.fragMgr
										.beginTransaction()
										.add(((ViewGroup) getView().getParent())
												.getId(), fragDetail, NAME)
										.addToBackStack(NAME).commit();

							}
							Globals.INTERSTITIAL_CLICKS++;

							MLog.log("Inter Count : " + Globals.INTERSTITIAL_CLICKS +
									" Inter Freq : " + Globals.INTERSTITIAL_FREQ);

							if (Globals.INTERSTITIAL_CLICKS == 1) {
								if(!activity.mInterstitialAd.isLoaded()) {
									activity.requestNewInterstitial();
								}
							}else if (Globals.INTERSTITIAL_CLICKS >= Globals.INTERSTITIAL_FREQ) {
								if(activity.mInterstitialAd.isLoaded()){
									Globals.INTERSTITIAL_CLICKS = 0;
									activity.mInterstitialAd.show();
								}
								else {
									activity.requestNewInterstitial();

								}
							}
						}
					});

					// fileURL is the local cache path and urlx the remote address under UPLOADS.
					// urls carries the remote address, the image view id and the relative path, in
					// the order DownloadImageTask reads them.
					if (records2.size() > 0) {
						HashMap<String, String> pictureRecord = records2.get(0);
						url = pictureRecord.get(Globals.DB_COL_PATH_PROC);

							String fileURL = Globals.STORAGE_PATH + url;
							String urlx = Globals.UPLOADS + "/" + url;
							String[] urls = { urlx, String.valueOf(IMG_PREFIX),
									url };
							MLog.log("File path " + fileURL);

								// This is sent before the image step; the final message 0
								// follows.
								activity.handlerLoading.sendEmptyMessage(0);
								// An OutOfMemoryError while decoding is caught, and the
								// placeholder image stays.
								try {
									File fd = new File(fileURL);
									// A cached file longer than 10 bytes is decoded, sampled down
									// to IMG_TH_MAX_SIZE. A shorter file is deleted and downloaded
									// again, and a missing one is downloaded.
									if (fd.exists()) {
										MLog.log("File path exists");
										if (fd.length() > 10) {
											Bitmap dest = new ImageProcessingFunctions().decodeSampledBitmapFromFile(fileURL,
													Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
											// A file that exists but does not decode is deleted and
											// downloaded again.
											if (dest == null) {
												fd.delete();
												new DownloadImageTask().execute(urls);
											} else {
												iv.setImageBitmap(dest);
												iv.setScaleType(ScaleType.CENTER_CROP);
												if (Build.VERSION.SDK_INT >= 16) {
													iv.setCropToPadding(true);
												}
											}
										} else {
											fd.delete();
											new DownloadImageTask().execute(urls);
										}
									} else {
										new DownloadImageTask().execute(urls);
									}
								} catch (OutOfMemoryError e) {

								}
						}

					// -------------For Url----------------------------//
					HashMap<String, String> where3 = new HashMap<String, String>();
					// Only the first URL record of the item is used for the video button.
					where3.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_URL);
					where3.put(Globals.DB_COL_FOREIGN_KEY, catId);
					ArrayList<HashMap<String, String>> records3 = null;
					if (activity.dbC != null) {
						if (activity.dbC.isOpen()) {
							activity.dbC.isAvailable();
							records3 = activity.dbC.retrieveRecords(where3);
						}
					}

					if (records3.size() > 0) {
						HashMap<String, String> recordsSingle3 = records3.get(0);
						String urlx = recordsSingle3.get(Globals.DB_COL_URL);
						String realUrl = "";
						if (urlx.startsWith("http://")
								|| urlx.startsWith("https://")) {
							realUrl = urlx;
						} else {
							realUrl = "http://" + urlx;
						}
						
						LinearLayout llButton2 = new LinearLayout(activity.context);
						
						llButton2.setOrientation(LinearLayout.HORIZONTAL);
						
						llButton2.setGravity(Gravity.CENTER);
						
						
						LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						paramsButton.setMargins(Globals.SPACING, Globals.SPACING,
								Globals.SPACING, Globals.SPACING);
						llButton2.setBackgroundDrawable(activity.getResources()
								.getDrawable(R.drawable.dark_shadow_background));
						llButton2.setLayoutParams(paramsButton);

						// The button adds FragmentPlayer with the stream and item ids into
						// R.id.flMain rather than this fragment's parent, with a back-stack entry.
						llButton2.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								FragmentTransaction fT = activity.fragMgr.beginTransaction();
								FragmentPlayer fP = new FragmentPlayer();
								fP.idStream = idStream;
								fP.idItem = strIdItem;
								
								fT.add(R.id.flMain, fP, FragmentPlayer.NAME).addToBackStack(FragmentPlayer.NAME).commit();
							}
						});
						

						TextView tvIcon = new TextView(activity.context);
						LinearLayout.LayoutParams tvIconParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
						tvIconParams.weight = 1;
						tvIcon.setLayoutParams(tvIconParams);
						tvIcon.setPadding(Globals.SPACING, Globals.SPACING,
								Globals.SPACING, Globals.SPACING);
						tvIcon.setTextAppearance(activity.context,
								android.R.style.TextAppearance_DeviceDefault_Medium);
						tvIcon.setTextColor(getResources().getColor(R.color.tv_text_color));
						tvIcon.setText(Character.toString(Globals.FONT_CHAR_FILM));
						tvIcon.setTypeface(activity.tfIcomoon);
						tvIcon.setGravity(Gravity.CENTER);
						llButton2.addView(tvIcon);
						
						TextView tvText = new TextView(activity.context);
						LinearLayout.LayoutParams tvTextParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
						tvTextParams.weight = 6;
						tvText.setLayoutParams(tvTextParams);
						tvText.setPadding(Globals.SPACING, Globals.SPACING,
								Globals.SPACING, Globals.SPACING);
						tvText.setTextAppearance(activity.context,
								android.R.style.TextAppearance_DeviceDefault_Medium);
						tvText.setTextColor(getResources().getColor(R.color.tv_text_color));
						// The record's caption is used when it is not empty; otherwise a fixed
						// prompt is shown, and the label is held at two lines.
						if(recordsSingle3.get(Globals.DB_COL_CAPTION).length() > 0) {
							tvText.setText(recordsSingle3.get(Globals.DB_COL_CAPTION));
						}
						
						else { 
							tvText.setText("click here to view the video");
						}
						tvText.setGravity(Gravity.CENTER);
						tvText.setLines(2);
						llButton2.addView(tvText);
						
						llContainer.addView(llButton2);
					
					}

					// Set the Last Read to the status
					HashMap<String, String> whereRead = new HashMap<String, String>();

					// The map starts as a filter on the type only. The delete below must run
					// before the id columns are added so that it matches the stored last-read
					// record; the same map, now holding the stream and item ids, is then inserted
					// as the new record.
					whereRead.put(Globals.DB_COL_TYPE,
							Globals.DB_RECORD_TYPE_LAST_READ);
					if (activity.dbC != null) {
						if (activity.dbC.isOpen()) {

							activity.dbC.isAvailable();
							ArrayList<HashMap<String, String>> readRecords = activity.dbC
									.retrieveRecords(whereRead);

							// A null or empty result inserts a fresh record for this stream and
							// item.
							if (readRecords != null) {
								if (readRecords.size() > 0) {

									HashMap<String, String> hmSingleStream = readRecords
											.get(0);
									MLog.log("Last Read Record loadlocal FrontPage Temp:"
											+ hmSingleStream.toString());

									// Only one last-read record is kept. If it already points at
									// this stream and item, it stays. A record for another item is
									// replaced by one for this item.
									if (hmSingleStream.get(
											Globals.DB_COL_EXTRA_1).equals(
											idStream)
											&& hmSingleStream.get(
													Globals.DB_COL_EXTRA_2)
													.equals(strIdItem)) {
										// same item already stored, keep it
												} else {
										activity.dbC.deleteRecord(whereRead);
										whereRead.put(Globals.DB_COL_EXTRA_2, strIdItem);
										whereRead.put(Globals.DB_COL_EXTRA_1, idStream);
										activity.dbC.insertRecord(whereRead);

									}
								} else {
									whereRead.put(Globals.DB_COL_EXTRA_2,
											strIdItem);
									whereRead.put(Globals.DB_COL_EXTRA_1,
											idStream);
									MLog.log("Last Read Record loadlocal FrontPage:"
											+ whereRead.toString());
									activity.dbC.insertRecord(whereRead);

								}

							} else {

								whereRead.put(Globals.DB_COL_EXTRA_2, strIdItem);
								whereRead.put(Globals.DB_COL_EXTRA_1, idStream);
								MLog.log("Last Read Record loadlocal FrontPage:"
										+ whereRead.toString());
								activity.dbC.insertRecord(whereRead);

							}
						}
					}
		
				} // recordsItems.size() == 1

			} // records.size() >= 1

		// This closing message is sent even when no stream or item was found.
		activity.handlerLoading.sendEmptyMessage(0);
	}

	
	/**
	 * Rebuilds the page from the database. It can run at any time after onCreateView, as the
	 * day/night toggle does.
	 */
	public void loadLocal() {
		activity.zc.IS_CLICKED = false;// if someone tried to open a new item
										// during loading blocks.
		paginationContent = new ArrayList<String>();
		// loadBlock appends every view to llContainer and the overlay and options panel to
		// rlParent, and paginate appends to the list renewed above. Without the resets a reload
		// would show everything twice.
		llContainer.removeAllViews();
		rlParent.removeView(rlOverlay);
		rlParent.removeView(llRightOptions);
		loadBlock(0);
	}

	
	// helper functions
	@Override
	public void storeContext() {
		// getActivity is cast to MainActivity, so any other host activity makes this cast throw
		// ClassCastException.
		activity = (MainActivity) getActivity();
	}

	@Override
	public void storeUIHandles() {
		// The inflated layout must hold views with these ids and types, or the casts here and the
		// later calls fail.
		rlParent = (RelativeLayout) rootView.findViewById(R.id.rl_parent);
		llContainer = (LinearLayout) rootView.findViewById(R.id.llContainer);
		llTextContainer = (LinearLayout) rootView.findViewById(R.id.llTextContainer);
		sv = (ZCScrollView) rootView.findViewById(R.id.sv);
		
	}

	/**
	 * Left empty because listeners go on the views built in loadBlock, which do not exist yet at
	 * this point.
	 */
	@Override
	public void assignUIListeners() {
	}

	/**
	 * Left empty because colours and sizes are applied to each view as loadBlock builds it.
	 */
	@Override
	public void formatUI() {
	}

	
	// Splits the content into blocks of PAGINATION_BLOCK_SIZE, each extended up to the next whitespace
	public void paginate(String str){
		// Recursion adds one page per call. With a block size of 5, "one two three" gives "one two
		// " (the cut moves from 5 to 8 to reach the space), then "three", then an empty rest that
		// ends the calls.
		MLog.log("Paginate called size : "+ str.length());
		// Empty input adds no page and stops the recursion.
		if (str.length() == 0) {
			return;
		}
		String partialString;
		int m = Globals.PAGINATION_BLOCK_SIZE;
				
		if (str.length() > m){
			
			partialString = str.substring(0, m);
			
		}else{
			
			partialString = str;
		}
		
		// The cut point moves forward one character at a time until the page ends in whitespace or
		// the text runs out, so words are not split across pages.
		while (!Character.isWhitespace(partialString.charAt(partialString.length() - 1)) && (m < str.length())){

			m = m + 1;
			partialString = str.substring(0, m);
		}
		
		paginationContent.add (partialString);
	
		
		// A page shorter than m can only come from input no longer than the block size, which
		// makes it the last page.
		if (partialString.length() < m) {
			if (partialString.length() > 0) {
			}
			
			MLog.log("Paginated content : "+ paginationContent.toString());
			return;
		}
		// Text after the cut is the input of the next call; when the cut falls at the very end,
		// that text is empty and the next call returns at once.
		String remString = str.substring(m, str.length());
		MLog.log("remained content after Pagination : "+ remString);
		paginate(remString);
	}
	
	
	/**
	 * Fetches one picture off the UI thread; on success it shows the picture and writes it to the
	 * cache path that loadBlock checks on the next build.
	 */
	class DownloadImageTask extends AsyncTask<String, String, Bitmap> {
		String url, filename;
		int id;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			Bitmap dest = null;
			// Exactly three parameters are expected: the remote address, the view id as a decimal
			// string, and the file name relative to STORAGE_PATH. Any other count returns null,
			// and nothing is shown or saved.
			if (params != null && params.length == 3) {
				url = params[0];
				filename = params[2];
				id = Integer.parseInt(params[1]);
				MLog.log("Background Params : " + params);
				dest = null;
				// An OutOfMemoryError while decoding yields null, which onPostExecute ignores.
				try {
						dest = new ImageProcessingFunctions().decodeSampledBitmapFromStream(params[0],Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
				} catch (OutOfMemoryError e) {

				}
			}
			return dest;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				// The view is looked up in rootView when the task ends, so the picture goes to the
				// matching view of the page as it is built at that moment.
				ImageView iv = (ImageView) rootView.findViewById(id);
				iv.setImageBitmap(result);
				iv.setScaleType(ScaleType.CENTER_CROP);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					iv.setCropToPadding(true);
				}
				// The file is saved at STORAGE_PATH plus the relative path, the same fileURL
				// loadBlock tests, so later loads decode this file instead of downloading it
				// again.
				filename = Globals.STORAGE_PATH + filename;
				MLog.log("Writing to file path " + filename);
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(filename);
					// PNG is a lossless format, the compression factor (100) is
					// ignored
					result.compress(Bitmap.CompressFormat.PNG, 100, out);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The stream is closed in finally whether or not compress failed; write and
					// close errors are only printed.
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Set from the first option record by loadBlock; true gives a black background with white
	 * text.
	 */
	public Boolean light = false;
	/**
	 * Parsed from the option record's sub column; 0 when that column is null or empty.
	 */
	public int fontSize = 0;
	/**
	 * Index from 0 to 6 that picks the font label in the options panel; read from the option
	 * record's content column.
	 */
	public int fontType = 0;
	
}
