/*
 * Builds and edits the folder tree shown in the setup wizard dialog, with its own copy of the
 * layers kept in the wizard table of the database. The constructor loads the root layer and then
 * applies any saved state. initLayer must run once the fragment's layout exists, because it reads
 * the fragment's views and the root layout's width. setLayer inflates one row per layer, and
 * shared listeners find their layer through view tags. Clicking a folder icon stores the layer in
 * mDragActionItem, which editLayer, saveInstanceState and restoreInstanceState later use;
 * writeWizardDB writes the edited tree back.
 */
package zaldenix.android.app.appsboxcore.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zaldenix.android.app.appsboxcore.R;
import zaldenix.android.app.appsboxcore.bean.Layers;
import zaldenix.android.app.appsboxcore.common.BaseLayerManager;
import zaldenix.android.app.appsboxcore.common.Constants;
import zaldenix.android.app.appsboxcore.common.LayerNameFilter;

import java.util.ArrayList;
import java.util.List;

public class WizardLayerManager extends BaseLayerManager {
	private WizardDialogFragment mWizardFragment;
	/**
	 * Shared by every name field: LayerNameFilter followed by a 64-character length limit.
	 */
	private InputFilter[] filters;
	
	public static final String SAVE_BUNDLE_DRAG_ACTION_LAYER_ID="drag_action_layer_id";

	/**
	 * Remembers the tapped layer in mDragActionItem so that editLayer, called after an icon is
	 * picked in the dialog, knows which layer to change.
	 */
	private OnClickListener folderIconSelectOnClickListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			mDragActionItem=(Layers)v.getTag();
			WizardDialogFragment.SelectFolderIconDialogFragment.showDialog(mWizardFragment);
		}
	};

	/**
	 * Toggles the layer's select flag and check mark. Selecting also selects the parent (unless
	 * getParent_id() is 0) and every direct child. Deselecting clears only the direct children, so
	 * the parent stays selected and grandchildren are untouched either way.
	 */
	private OnClickListener CheckBoxOnClickListener=new OnClickListener() {
		@Override
		public void onClick(View check) {
			boolean select;
			Layers ownLayer=(Layers)check.getTag();

			if(ownLayer.isSelect()){
				select = false;
			}
			else{
				select = true;
			}
			ownLayer.setSelect(select);
			check.setSelected(select);

			if(select)
			{
				if(ownLayer.getParent_id()!=0)
				{
					View viewLayer = ownLayer.getParent_layer().getView();
					viewLayer.findViewById(R.id.checkBox).setSelected(true);
					ownLayer.getParent_layer().setSelect(true);
				}

				ArrayList<Layers> list = ownLayer.getLayer_list();
				if(list != null)
				{
					for(Layers in_layer : list)
					{
						View viewLayer = in_layer.getView();
						viewLayer.findViewById(R.id.checkBox).setSelected(true);
						in_layer.setSelect(true);
					}
				}
			}
			else
			{
				ArrayList<Layers> list = ownLayer.getLayer_list();
				if(list != null)
				{
					for(Layers in_layer : list)
					{
						View viewLayer = in_layer.getView();
						viewLayer.findViewById(R.id.checkBox).setSelected(false);
						in_layer.setSelect(false);
					}
				}
			}
		}
	}; 


	public WizardLayerManager(WizardDialogFragment wizardFragment,Bundle savedInstanceState) {
		super(wizardFragment);
		mWizardFragment=wizardFragment;

		filters = new InputFilter[] {new LayerNameFilter(getActivity()), new LengthFilter(64)};
		
		// The root is loaded before restoring, so the saved open flags and drag id are applied to
		// an existing tree.
		setRootLayer();
		if(savedInstanceState!=null){
			restoreInstanceState(savedInstanceState);
		}
	}

	@Override
	protected void setRootLayer() {
		// Uses a placeholder layer with id -1 to fetch the first top-level entry from both
		// getLayers and getWizardLayers; either get(0) throws if its list is empty. The wizard
		// entry becomes the root, renamed "/", takes its image type from the getLayers entry, and
		// is written back with setWizardLayersDBOnly.
		mDb.createInitWizardTable();

		Layers root_prev_layer = new Layers();
		root_prev_layer.setId(-1);
		Layers tmp_root_layer = mDb.getLayers(root_prev_layer, 0, mSecretFlag, false).get(0);
		mRootLayer = mDb.getWizardLayers(root_prev_layer, 0).get(0);
		mRootLayer.setLayer_name("/");
		mRootLayer.setImage_type(tmp_root_layer.getImage_type());
		mDb.setWizardLayersDBOnly(mRootLayer);
	}	

	@Override
	public synchronized void initLayer(Bundle savedInstanceState) {
		mRootLayout = mWizardFragment.getExplorerLayoutRoot();
		mLayerRootLayout=mWizardFragment.getRootLayerLayout();
		mBothScrollView=mWizardFragment.getLayersView();

		// The root is opened so that setLayer shows its children rather than hiding them.
		mRootLayer.setOpen(true);		
		ArrayList<Layers> tmp_list = new ArrayList<Layers>();
		tmp_list.add(mRootLayer);
		setLayersOnly(tmp_list);

		ViewGroup viewGroup = (ViewGroup)mRootLayer.getView();
		// A spacer as wide as the explorer root is inserted first in the root row. getWidth() is 0
		// before layout, so this needs the layout to be measured already.
		mLayerWidthView = new View(mWizardFragment.getActivity());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mRootLayout.getWidth(),ViewGroup.LayoutParams.MATCH_PARENT);
		viewGroup.addView(mLayerWidthView,0,lp);
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		int[] layerflagarray=savedInstanceState.getIntArray("layer_open_flag_array");
		if(layerflagarray!=null){
			restoreLayerOpen(layerflagarray);
		}

		// -1 means no drag layer was saved, because saveInstanceState omits the key when none
		// exists.
		int drag_layer_id = savedInstanceState.getInt(SAVE_BUNDLE_DRAG_ACTION_LAYER_ID,-1);
		if(drag_layer_id != -1){
			mDragActionItem = restoreCurLayer(drag_layer_id);
		}
	}

	@Override
	public void saveInstanceState(Bundle outState) {
		outState.putIntArray("layer_open_flag_array",saveLayerOpen());

		Layers drag_layer = getDragActionLayer();
		if(drag_layer!=null){
			outState.putInt(SAVE_BUNDLE_DRAG_ACTION_LAYER_ID, drag_layer.getId());
		}
	}

	@Override
	public int createLayer(String layer_name,int image_type) {
		// -1 from the base class means creation failed and is passed back unchanged. On success, a
		// package-prefixed ACTION_RELOAD broadcast carries the current layer id and the new layer
		// id.
		int ret_id = super.createLayer(layer_name, image_type);

		if(ret_id == -1){
			ret_id = -1;
		}
		else{
			Intent intent = new Intent(getActivity().getPackageName()+".ACTION_RELOAD");
			intent.putExtra("layer_id", mCurLayer.getId());
			intent.putExtra("create_layer_id",ret_id);
			getActivity().sendBroadcast(intent);
		}

		return ret_id;

	}

	@Override
	protected View setLayer(Layers layer) {		
		View viewLayer = mInflater.inflate(R.layout.wizard_layer_item, null);

		// A non-root row starts GONE if its parent is missing, closed, or itself GONE, so a
		// collapsed branch stays hidden at every depth. When the parent is null, the first test
		// short-circuits before getView() is reached.
		if((layer != mRootLayer && (layer.getParent_layer() == null || !layer.getParent_layer().isOpen()))
				|| (layer != mRootLayer && layer.getParent_layer().getView().getVisibility() == View.GONE))
		{
			viewLayer.setVisibility(View.GONE);
		}

		EditText layerNameView=(EditText)viewLayer.findViewById(R.id.textView1);		
		LinearLayout parentLayout=(LinearLayout)viewLayer.findViewById(R.id.parent);
		ImageButton ib=(ImageButton)viewLayer.findViewById(R.id.imageButton1);
		ImageView folder_image=(ImageView)viewLayer.findViewById(R.id.folder_image);
		ImageView secret=(ImageView)viewLayer.findViewById(R.id.secret);
		View iconLayout=viewLayer.findViewById(R.id.iconLayout);
		View cb = viewLayer.findViewById(R.id.checkBox);

		//「/」選択非表示
		if(layer.getParent_id() == -1){
			layerNameView.setEnabled(false);
			cb.setVisibility(View.GONE);
		}

		//サイズ変更
		if(mExplorerItemSize == 0){		
			LayoutParams lp = parentLayout.getLayoutParams();
			lp.height = (int) (lp.height * 0.75);
			parentLayout.setLayoutParams(lp);

			lp = ib.getLayoutParams();
			lp.height = (int) (lp.height * 0.75);
			lp.width = (int) (lp.width * 0.75);
			ib.setLayoutParams(lp);

			lp = folder_image.getLayoutParams();
			lp.height = (int) (lp.height * 0.75);
			lp.width = (int) (lp.width * 0.75);
			folder_image.setLayoutParams(lp);

			lp = secret.getLayoutParams();
			lp.height = (int) (lp.height * 0.75);
			lp.width = (int) (lp.width * 0.75);
			secret.setLayoutParams(lp);

			lp = iconLayout.getLayoutParams();
			lp.height = (int) (lp.height * 0.75);
			lp.width = (int) (lp.width * 0.75);
			iconLayout.setLayoutParams(lp);

			layerNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(layerNameView.getTextSize()*0.75F));
		}

		folder_image.setImageResource(Constants.IMAGETYPEARRAY[layer.getImage_type()]);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)parentLayout.getLayoutParams();
		// Indent is getLayer_on() times mShiftSize, e.g. 2 × 20 = 40 px of left margin.
		params.leftMargin=layer.getLayer_on() * mShiftSize;
		parentLayout.setLayoutParams(params);

		//タグにレイヤーを指定しておく
		viewLayer.setTag(layer);
		// Tagging each clickable child with the layer lets the shared listeners recover it from
		// the clicked view.
		parentLayout.setTag(layer);
		ib.setTag(layer);
		iconLayout.setTag(layer);
		cb.setTag(layer);

		//循環参照

		layer.setView(viewLayer);

		//▲▼付けるか否か
		List<Layers> ll=layer.getLayer_list();
		// INVISIBLE rather than GONE keeps the arrow's space, so names stay aligned with rows that
		// have children.
		if(ll == null || ll.size() == 0){
			ib.setVisibility(View.INVISIBLE);
		}
		else{
			ib.setVisibility(View.VISIBLE);
			if(layer.isOpen()){
				ib.setImageResource(R.drawable.layer_allow_open);
			}else{
				ib.setImageResource(R.drawable.layer_allow_close);
			}
		}

		//レイヤー名
		layerNameView.setText(layer.getLayer_name());

		layerNameView.setFilters(filters);
		// The watcher is attached after setText, so filling in the initial name does not trigger
		// the duplicate check or auto-select.
		layerNameView.addTextChangedListener(new LayerTextWatcher(layer));

		cb.setSelected(layer.isSelect());
		cb.setOnClickListener(CheckBoxOnClickListener);

		iconLayout.setOnClickListener(folderIconSelectOnClickListener);
		ib.setOnClickListener(onClickLayerOpenListener);


		return viewLayer;
	}

	@Override
	protected void clickLayerOpen(Layers openLayer,Boolean isOpen){

		//次の階層のレイヤーを取得する
		if(openLayer.getId()!=-1)
		{
			// Layers without children are forced closed and their arrow is hidden, whatever isOpen
			// says.
			ArrayList<Layers> nextLayerList=openLayer.getLayer_list();
			View parentView=openLayer.getView();
			ImageButton layerArrow=(ImageButton)parentView.findViewById(R.id.imageButton1);

			// 下の階層が無い場合は閉じて矢印を隠す
			if(nextLayerList==null||nextLayerList.size()==0){
				openLayer.setOpen(false);
				layerArrow.setVisibility(View.INVISIBLE);
				return;
			}

			// A null isOpen toggles the current state; a non-null value forces it.
			if(isOpen==null){
				openLayer.setOpen(!openLayer.isOpen());
			}else{
				openLayer.setOpen(isOpen);
			}
			// Only direct children are passed here; deeper rows depend on how visibleView handles
			// them.
			visibleView(nextLayerList,(openLayer.isOpen())?View.VISIBLE:View.GONE);

			layerArrow.setVisibility(View.VISIBLE);
			layerArrow.setImageResource((openLayer.isOpen())?R.drawable.layer_allow_open:R.drawable.layer_allow_close);


		}
	}

	/**
	 * Applies the picked image type to mDragActionItem. The cached icon is cleared only when the
	 * type actually changes. The layer is then marked selected, along with its parent unless it is
	 * the root.
	 */
	public void editLayer(int image_type){
		Layers targetItem=(Layers)mDragActionItem;
		View viewLayer=targetItem.getView();
		View check = viewLayer.findViewById(R.id.checkBox);

		ImageView iv=(ImageView)viewLayer.findViewById(R.id.folder_image);

		if(image_type!=targetItem.getImage_type()){
			targetItem.setImage_type(image_type);
			targetItem.setIcon(null);
			iv.setImageResource(Constants.IMAGETYPEARRAY[image_type]);
		}

		if(!targetItem.isSelect())
		{
			targetItem.setSelect(true);
			check.setSelected(true);


			if(targetItem.getParent_id() != -1)
			{
				viewLayer = targetItem.getParent_layer().getView();
				viewLayer.findViewById(R.id.checkBox).setSelected(true);
				targetItem.getParent_layer().setSelect(true);
			}
		}
	}

	/**
	 * Writes the root's image type first, then inserts the root's child list into the wizard
	 * table.
	 */
	public void writeWizardDB(){
		mDb.updateLayerImageType(mRootLayer, mRootLayer.getImage_type());
		mDb.insertWizardLayer(mRootLayer.getLayer_list());
	}

	/**
	 * One watcher per row, bound to that row's layer. It rejects names already used by a sibling
	 * and auto-selects the layer when it is edited.
	 */
	class LayerTextWatcher implements TextWatcher{

		Layers WatcherLayer = null;

		public LayerTextWatcher(Layers layer)
		{
			WatcherLayer = layer;
		}

		public void afterTextChanged(Editable s) {
			boolean updFlag=true;
			// Siblings come from the parent's list, so this needs a parent layer; the root's field
			// is disabled.
			ArrayList<Layers> list = WatcherLayer.getParent_layer().getLayer_list();

			// If any other sibling already has the typed name, the field is emptied and the layer
			// keeps its previous stored name.
			for(Layers ln : list)
			{
				if(ln != WatcherLayer)
					if(ln.getLayer_name().equals(s.toString()))
					{
						updFlag=false;
						break;
					}
			}

			if(updFlag)
				WatcherLayer.setLayer_name(s.toString());
			else
			{
				s.clear();
				return;
			}

			// Editing a name selects the layer, and its parent unless it is the root, so the
			// rename counts as chosen.
			if(!WatcherLayer.isSelect())
			{
				View viewLayer = WatcherLayer.getView();
				View check = viewLayer.findViewById(R.id.checkBox);
				WatcherLayer.setSelect(true);
				check.setSelected(true);

				if(WatcherLayer.getParent_id() != -1)
				{
					viewLayer = WatcherLayer.getParent_layer().getView();
					viewLayer.findViewById(R.id.checkBox).setSelected(true);
					WatcherLayer.getParent_layer().setSelect(true);
				}
			}
		}

		/**
		 * Left empty; only afterTextChanged is used.
		 */
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}


}
