/*
 * Adapts one of three lists (survey answers, menu items or bookmarks) into rows of a ListView. The
 * constructor picks the list kind, then setupColors loads the menu-level and app-domain-level
 * style settings through MenuFormatter. getView reuses recycled rows through holders and renders
 * header rows as HTML in a WebView; every other row gets a background, text color, height, icon
 * and disclosure arrow. Each style value comes from the first non-empty source in the order item,
 * menu, app domain. Bookmark rows get a delete button that rebuilds the adapter from the stored
 * bookmarks.
 */
package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.survey.SurveyAnswer;
import com.zenvevia.amp.lib.web.Bookmark;
import com.zenvevia.amp.lib.web.WebViewManager;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuAdapter extends BaseAdapter 
{

	protected Activity ctx;
	private int layoutId;
	protected List<Item> items;
	private List<SurveyAnswer> answers;
	protected List<Bookmark> bookmarks;
	/**
	 * At most one of isItem and isBookmark is set, and only when isSurvey is false; for an empty
	 * non-survey list all three stay false, so getCount returns 0.
	 */
	boolean isSurvey, isItem, isBookmark;
	protected LayoutInflater mInflater;
    /**
     * Icon cache keyed by the row object; soft references let the system reclaim the drawables
     * under memory pressure.
     */
    private Map<Item, SoftReference<Drawable>> listIcons;
    public static final String TAG = "MenuAdapter";
	/**
	 * Stays 0 when the context is not a MenuActivity, and MenuFormatter then returns empty
	 * menu-level settings because it only reads per-menu properties for ids above 0.
	 */
	private int rootId; // id of parent item
	/**
	 * menuSettings holds the per-menu values and appDomainSettings the app-wide ones; both are
	 * filled by setupColors and consulted by the get* resolvers below.
	 */
	private MenuFormatter.MenuSettings menuSettings, appDomainSettings;
	private static final int CELL_PADDING = 6; // in dp
    private String ARROW_FOLDER = "uiimages";
    private String TEXT_RGB_TITLE = "celltextcolor";
    
    
	/**
	 * The list kind comes from the isSurvey flag first, otherwise from the runtime class name of
	 * the first element, so an empty non-survey list leaves every list field null.
	 */
	public MenuAdapter(Activity context, List<?> items, boolean isSurvey, int layoutId)
	{
		Log.d(TAG, "menu adapter");
		this.layoutId = layoutId;
		Object checkList = null;
		if (items.size() != 0)
			checkList = items.get(0);
		if (isSurvey)
		{
			Log.d(TAG, "not setting items");
			this.answers = (List<SurveyAnswer>) items;
		}
		else if (checkList != null && checkList.getClass().toString().contains("Item"))
		{
			Log.d(TAG, "setting items for type: " + checkList.getClass().toString());
			this.isItem = true;
			this.items = (List<Item>) items;
		}
		else if (checkList != null && checkList.getClass().toString().contains("Bookmark"))
		{
			Log.d(TAG, "items list type bookmark type?: " + checkList.getClass().toString());
			this.isBookmark = true;
			this.bookmarks = (List<Bookmark>) items;
		}
		
		this.isSurvey = isSurvey;
		
		mInflater = LayoutInflater.from(context);
        listIcons = new HashMap<Item, SoftReference<Drawable>>();
        this.ctx = context;
        
        // rootId must be set before setupColors runs, because MenuFormatter is built from it.
        if (context instanceof MenuActivity)
        {
        	MenuActivity ma = ((MenuActivity) ctx);
            this.rootId = ma.getRootId();	
        }
        else
        {
        	Log.d(TAG, "Is NOT MenuActivity");
        }
        
        setupColors();
	}
	
	public MenuAdapter(Activity context, List<?> items, boolean isSurvey)
	{
		this(context, items, isSurvey, R.layout.cell_menu);
	}
	
	/**
	 * Re-reads both settings objects from the database each time it is called.
	 */
	public void setupColors()
	{
		MenuFormatter menuFormatter = new MenuFormatter(rootId);
        this.menuSettings = menuFormatter.getMenuSettings();
        this.appDomainSettings = menuFormatter.getGlobalSettings();
	}

	public int getCount() 
	{
        if (isSurvey)
        	return answers.size();
        else if (isItem)
        	return items.size();
        else if (isBookmark)
        	return bookmarks.size();
        
        return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		// Type 0 is for WebView header rows and type 1 for normal cells, so the ListView never
		// hands a header view to the cell code or the reverse.
		return 2;
	}

	public Object getItem(int position) 
	{
        // Returns the position itself, not the row object.
        return position;
	}

	/**
	 * Header rows use view type 0, all other rows view type 1.
	 */
	@Override
	public int getItemViewType(int position)
	{
		Item row;
		if (isSurvey)
			row = answers.get(position);
		else if (isItem)
			row = items.get(position);
		else
			return 1;
		
		// Survey answers and items can both carry "Header" rows, matched case-insensitively;
		// bookmark lists always report type 1.
		if (row.getItemType().equalsIgnoreCase("Header"))
			return 0;
		return 1;
	}

	public long getItemId(int position) 
	{
        return position;
	}

	/**
	 * Looks the row up in listIcons and loads through ImageFinder only when nothing is cached or
	 * the soft reference was cleared; position is not used and width is passed on as the wanted
	 * size.
	 */
	public Drawable getIcon(int position, Item row, int width)
	{
        Drawable icon = null;
        SoftReference<Drawable> reference = listIcons.get(row);

        if (reference != null) 
        {
            icon = reference.get();
        }
        
        if (icon == null) 
        {
        	icon = ImageFinder.getDrawable(row.getImageFileName(), row.getImageUrl(), width);
        }

        // A reference is stored only the first time a row is seen; a row that already has an entry
        // keeps it.
        if (reference == null) 
        {
            reference = new SoftReference<Drawable>(icon);
            listIcons.put(row, reference);
        }
        
        return icon;
	}

	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		Item row;
		if (isSurvey)
			row = answers.get(position);
		else if (isItem)
			row = items.get(position);
		else
			row = bookmarks.get(position);
		
		// Header rows take the separate header layout and skip all cell styling below.
		if (row.getItemType().equalsIgnoreCase("Header"))
			convertView = setupHeader(convertView, row);
		else
		{
			MenuViewHolder holder;
	        if (convertView == null)
	        {
	            // The holder stores the child views once per inflated row so recycled rows avoid
	            // repeated findViewById calls.
	            convertView = mInflater.inflate(layoutId, null);
	            holder = new MenuViewHolder();
	            holder.text = (TextView) convertView.findViewById(R.id.name);
	            holder.icon = (ImageView) convertView.findViewById(R.id.image);
	            holder.nextarrow = (ImageView) convertView.findViewById(R.id.nextarrow);
	            // Keeps the layout's own arrow so setDisclosureInd can put it back on rows that
	            // were recycled.
	            holder.defaultArrow = holder.nextarrow.getDrawable();
	            if (isBookmark)
	            {
	            	holder.link = (TextView) convertView.findViewById(R.id.bookmark_url);
	            	LinearLayout menubar = (LinearLayout) convertView.findViewById(R.id.bookmark_layout);
	            	// Gives the bookmark text block a 220 px base width with weight 1, so it
	            	// shares the row's free space with its siblings.
	            	android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(220, LinearLayout.LayoutParams.MATCH_PARENT, 1);
	            	menubar.setLayoutParams(params);
	            }
	            convertView.setTag(holder);
	        } 
	        else 
	        {
	            holder = (MenuViewHolder) convertView.getTag();
	        }
	        // Background and row height come before the content, because the icon width read
	        // further down comes from the layout params that setupRowHeight sets.
	        convertView = setBackground(row, convertView, holder);
	
	        convertView = setupRowHeight(convertView, row, holder);
	        
	        holder.text.setText(row.getName());
	        if (isSurvey)
	        {
	        	if (row.getItemType().equalsIgnoreCase("SurveyAnswer"))
				{
					SurveyAnswer answer = (SurveyAnswer)row;
					holder.icon.setImageDrawable(ctx.getResources().getDrawable(answer.getCheckmarkDrawable()));
					holder.nextarrow.setImageDrawable(null);
				}
	        }
			else if (isItem)
			{
				Log.d(TAG,"ISITEM");
				if(row.getItemType().equalsIgnoreCase("NoItems"))
				{
					holder.icon.setImageDrawable(null);
					holder.nextarrow.setImageDrawable(null);
				}
				else
				{
					Log.d(TAG,"icon name:" + row.getImageFileName());
					if (row.getImageFileName() != null && row.getImageFileName().trim().length() > 0
							&& !row.getImageFileName().contains("spacer.gif"))
					{
						holder.icon.setVisibility(View.VISIBLE);
						// For example, a 50 dp row at density 2.0 with no predefined icon width
						// yields an 88 px icon slot, so the image is requested at 88 px.
						int imgWidth = holder.icon.getLayoutParams().width;
						
						Log.d(TAG,"getting icon. expected width:" + imgWidth);
						Drawable icon = getIcon(position, row, imgWidth);
						holder.icon.setImageDrawable(icon);
					}
					else if (!ctx.getResources().getBoolean(R.bool.use_spacer))
						holder.icon.setVisibility(View.GONE);
					else
						holder.icon.setImageDrawable(null);


					setDisclosureInd(row, holder);
				}
			}
			else //if it's a bookmark
			{
				Log.d(TAG,"ISBOOKMARK");
				holder.icon.setImageDrawable(null);
				holder.nextarrow.setImageResource(R.drawable.delete);
				holder.icon.setVisibility(View.GONE);
				holder.link.setVisibility(View.VISIBLE);
				Bookmark bookmark = (Bookmark) row;
				holder.link.setText(bookmark.getUrl());
				Log.d(TAG,"menu holder link: " + holder.link.getText().toString());
				// The arrow slot becomes a delete button; after removal a fresh adapter is built
				// from ItemManager.getBookmarks() and set on the activity's android.R.id.list
				// view, which redraws the whole list.
				holder.nextarrow.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0) 
					{
						removeBookmark(position);
						ListView lv = (ListView) ctx.findViewById(android.R.id.list);
						MenuAdapter adapter = new MenuAdapter(ctx, ItemManager.getBookmarks(), false);
						lv.setAdapter(adapter);
					}
				});
			}
		}
		return convertView;
	}

	/**
	 * Unmarks the bookmark as a favorite by its URL and name; the getBookmarks result here is
	 * discarded.
	 */
	private void removeBookmark(int position) 
	{
		Log.d(TAG,"toggle favorite");
		Bookmark fav = bookmarks.get(position);
		ItemManager.setFavorite(fav.getUrl(), fav.getName(), false);
		ItemManager.getBookmarks();
	}

	protected View setBackground(Item row, View convertView, MenuViewHolder holder) 
	{
		Log.d(TAG, "cellColor:" + row.getCellBkgColor() + " for " + row.getName());
		String rowCellType = getCellType(row);
        convertView = setupCellBackground(convertView, rowCellType, holder, getBkgColor(row));
        
        // The layout's own text colors are captured on the first styling of each holder so a later
        // row with no color can revert to them.
        if (holder.defaultTextColors == null)
        	holder.defaultTextColors = holder.text.getTextColors();
        int textColor = getTextColor(row);
		Log.d(TAG, "cell text color:" + Color.alpha(textColor) + "," + Color.red(textColor) + "," + Color.green(textColor) + "," + Color.blue(textColor));
        // 0 means no color in item, menu or app-domain settings, so the layout's text color is used.
        // Fully transparent black cannot be chosen.
        if (textColor != 0)
        	holder.text.setTextColor(textColor);
        else
        	holder.text.setTextColor(holder.defaultTextColors);
        return convertView;
	}

	/**
	 * First restores the base arrow (the per-domain "com_nextarrow" drawable or the layout
	 * default), then replaces it with a downloaded indicator when one is configured at any level.
	 */
	protected void setDisclosureInd (Item row, MenuViewHolder holder)
	{
		final String indImageName = getDiscIndicator(row);
		if (ctx.getResources().getBoolean(R.bool.has_multiple_domains))
		{
			Log.d(TAG, "in setDisclosureInd, cell has multiple domains");
			Drawable d = ctx.getResources().getDrawable(AppDomain.getResID(ctx.getApplicationContext(), "com_nextarrow", "drawable"));
			if (d != null)
				holder.nextarrow.setImageDrawable(d);
			else
				holder.nextarrow.setImageDrawable(null);
		}
		else
			holder.nextarrow.setImageDrawable(holder.defaultArrow);
		if (indImageName != null && indImageName.trim().length() > 0)
		{
			Log.d(TAG, "indimageName is not null, using indImageName:" + indImageName);
			// The last path segment serves as the file name, so "a/b/arrow.png" is looked up as
			// "arrow.png", with the full string as its source.
			String indSeg[] = indImageName.split("/");
			Log.d(TAG, "looking for nextArrow with width:" + holder.nextarrow.getLayoutParams().width);
			Drawable d = ImageFinder.getDrawable(indSeg[indSeg.length - 1], indImageName, holder.nextarrow.getLayoutParams().width);
			holder.nextarrow.setImageDrawable(d);
		}
	}
	
	/**
	 * Sets up the cell's row height.
	 */
	protected View setupRowHeight(View convertView, Item item, MenuViewHolder holder)
	{
		// Height is in dp; 0 means no setting anywhere, and the layout's own height is used.
		int rowHeight = getRowHeight(item);
		// The icon's layout params from the first use are kept so that rows with no height setting
		// get their original icon size back.
		if (holder.defaultIconParams == null)
			holder.defaultIconParams = holder.icon.getLayoutParams();
        if (rowHeight > 0)
        {	
        	final float scale = ctx.getResources().getDisplayMetrics().density;
        	// Converts dp to px rounding half up, e.g. 50 dp at density 2.0 gives 50 × 2.0 + 0.5 =
        	// 100.5, truncated to 100 px.
        	int pixels = (int) (rowHeight * scale + 0.5f);
        	AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, pixels);
        	Log.d(TAG, "setting row height to " + rowHeight +" dp, " + pixels + " px");
        	
        	holder.icon.setAdjustViewBounds(true);
        	float iconPredefinedWidth = ctx.getResources().getDimension(R.dimen.menu_icon_width); // get the predefined width in pixels
        	LinearLayout.LayoutParams imgParam;
        	if (iconPredefinedWidth != 0)
        	{
            	Log.d(TAG, "setting predefined iconWidth:" + iconPredefinedWidth);
            	imgParam = new LinearLayout.LayoutParams((int)iconPredefinedWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        	}
        	else
        	{
        	  // Without a predefined icon width, the icon is made as wide as the row is tall minus
        	  // 6 dp, e.g. 100 − 12 = 88 px at density 2.0.
        	  int iconPadding = (int) (CELL_PADDING * scale + 0.5f);
        	  int imageWidth = pixels - iconPadding;
        	  Log.d(TAG, "setting imageWidth to " + imageWidth);
        	  imgParam = new LinearLayout.LayoutParams(imageWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        	}
            holder.icon.setAdjustViewBounds(true);
        	holder.icon.setLayoutParams(imgParam);
        	holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	
        	convertView.setLayoutParams(params);
        }
        else
        {
        	// Also resets the row to wrap its content, undoing a fixed height left by a previous
        	// use of the recycled view.
        	holder.icon.setLayoutParams(holder.defaultIconParams);
        	convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        return convertView;
	}
	
	/**
	 * Each resolver takes the first set value in the order item, menu, app domain; null or 0
	 * counts as unset, so an item cannot override a menu value with 0.
	 */
	private String getCellType(Item item)
	{
		return (item.getCellType() != null) ? item.getCellType() : (menuSettings.getCellType() != null) ? menuSettings.getCellType() : 
			   (appDomainSettings.getCellType() != null) ? appDomainSettings.getCellType() : null;	
	}
	
	private int getRowHeight(Item item)
	{
		// Returns a height in dp, with 0 meaning the layout's own height.
		return (item.getCellHeight() != 0) ? item.getCellHeight() : (menuSettings.getChildrenRowHeight() != 0) ? menuSettings.getChildrenRowHeight() : 
			   (appDomainSettings.getChildrenRowHeight() != 0) ? appDomainSettings.getChildrenRowHeight() : 0;
	}
	
	/**
	 * As with text color, 0 means unset; when the cell type is "color" and nothing is set,
	 * setBackgroundColor(0) makes the row transparent.
	 */
	private int getBkgColor(Item item)
	{
		int bkgcolor = 0;
		if (item.getCellBkgColor() != 0)
		{
			int itemColor = item.getCellBkgColor();
			Log.d(TAG, "have a item extra prop color:" + Color.red(itemColor) + "," + Color.green(itemColor) + "," + Color.blue(itemColor));
			bkgcolor = item.getCellBkgColor();
		}
		else if (menuSettings.getChildrenBkgColor() != 0)
		{
			bkgcolor = menuSettings.getChildrenBkgColor();
		}
		else if (appDomainSettings.getChildrenBkgColor() != 0)
		{
			bkgcolor = appDomainSettings.getChildrenBkgColor();
		}
		
		return bkgcolor;
	}
	
	private int getTextColor(Item item)
	{
		return (item.getCellTxtColor() != 0) ? item.getCellTxtColor() : (menuSettings.getChildrenTextColor() != 0) ? menuSettings.getChildrenTextColor() : 
			   (appDomainSettings.getChildrenTextColor() != 0) ? appDomainSettings.getChildrenTextColor() : 0;	
	}
	
	/**
	 * Blank or whitespace-only URLs at one level fall through to the next; null means no indicator
	 * anywhere.
	 */
	private String getDiscIndicator(Item item)
	{
		String disclosureUrl = null;
		if (item.getDisclosureUrl() != null && item.getDisclosureUrl().trim().length() > 0)
		{
			Log.d(TAG, "received disclosure indicator from IEP");
			disclosureUrl = item.getDisclosureUrl();
		}
		else if (menuSettings.getChildrenDiscInd() != null && menuSettings.getChildrenDiscInd().trim().length() > 0)
		{
			Log.d(TAG, "received disclosure indicator from IEP of children");
			disclosureUrl = menuSettings.getChildrenDiscInd();
		}
		else if (appDomainSettings.getChildrenDiscInd() != null && appDomainSettings.getChildrenDiscInd().trim().length() > 0)
		{
			Log.d(TAG, "received disclosure indicator from ADS: " + appDomainSettings.getChildrenDiscInd());
			disclosureUrl = appDomainSettings.getChildrenDiscInd();
		}
		return disclosureUrl;			   
	}
	
	/**
	 * Setup cell background
	 */
	private View setupCellBackground(View convertView, String rowCellType, MenuViewHolder holder, int cellColor)
	{
		
		// Only the exact, case-sensitive value "color" gives a solid color; otherwise the gradient
		// flag, then the multiple-domains flag, choose a drawable, and if neither flag is set the
		// background is left unchanged.
		if (rowCellType != null && rowCellType.equals("color"))
		{
			convertView.setBackgroundColor(cellColor);
		}
		else if (ctx.getResources().getBoolean(R.bool.has_cell_menu_gradient))
		{
			GradientDrawable cell_gradient = (GradientDrawable) ctx.getResources().getDrawable(AppDomain.getResID(ctx.getApplicationContext(), "cell_gradient", "drawable"));
			cell_gradient.setDither(true);
			convertView.setBackgroundDrawable(cell_gradient);
		}
		else if (ctx.getResources().getBoolean(R.bool.has_multiple_domains))
		{
			Drawable d = ctx.getResources().getDrawable(AppDomain.getResID(ctx.getApplicationContext(), "itembar", "drawable"));
			if(d != null)
				convertView.setBackgroundDrawable(d);	
			else
				convertView.setBackgroundColor(Color.WHITE);
		}
		return convertView;
	}
	
	/**
	 * Setup and return headerview
	 */
	protected View setupHeader(View convertView, Item row)
	{
		HeaderViewHolder holder;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.cell_header, null);
            holder = new HeaderViewHolder();
            holder.webview = (WebView) convertView.findViewById(R.id.webview);
            convertView.setTag(holder);
        } 
        else 
        {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        
        holder.webview.setVerticalScrollBarEnabled(false);
        holder.webview.setHorizontalScrollBarEnabled(false);
        // A transparent WebView lets the header show through to the list background.
        holder.webview.setBackgroundColor(0x00000000); //makes transparent
        //Row content
        String content = row.getContent();
        
        Log.d(TAG,"original Header content:"+content);
        
        WebViewManager manager = new WebViewManager(ctx, row.getId());
        
        String rowFormated = manager.reformatHtml(null, content);
               
        Log.d(TAG,"reformatted Header content:"+rowFormated);
        
        // The android_res/drawable base URL makes relative image references in the header HTML
        // resolve to the app's drawable resources.
        holder.webview.loadDataWithBaseURL("file:///android_res/drawable/", rowFormated, "text/html", "UTF8", null);
        
        return convertView;
	}
	

	/**
	 * The three private default* fields record the freshly inflated layout's values so that
	 * restyling a recycled row can restore them.
	 */
	public static class MenuViewHolder 
	{
        protected MenuViewHolder () {}
        public TextView text;
        public TextView link;
        public ImageView icon, nextarrow;
        private ColorStateList defaultTextColors;
        private ViewGroup.LayoutParams defaultIconParams;
        private Drawable defaultArrow;
    }
	
	public static class HeaderViewHolder 
	{
        public WebView webview;
    }
	
}
