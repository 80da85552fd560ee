/*
 * Base class for the app's screens. onCreate stores the context and prepares a non-cancelable,
 * indeterminate progress dialog, plus a UIHandler that dismisses that dialog when it gets any
 * message. onCreateView then calls the subclass hooks in a fixed order: createRootView,
 * initializeComponents, bindEvents, loadData. So loadData can rely on views and listeners already
 * being set. The class also swaps fragments into a container and builds a custom action bar whose
 * counter views it gives to DataSource. When its state is saved, it records itself in
 * MainActivity.
 */
package it.galnetia.android.appning.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.activities.MainActivity;
import it.galnetia.android.appning.db.DataSource;
import it.galnetia.android.appning.utils.RequestCode;
import it.galnetia.android.appning.utils.TypefaceManager;

public abstract class AbstractFragment extends Fragment implements View.OnClickListener
{
	
	protected Context ctx;
	protected View rootView;
	protected ViewGroup container;
	protected ProgressDialog dlg;
	/**
	 * Created in onCreate, so its messages are handled on that thread. Subclasses send it a
	 * message when background work ends, to close dlg.
	 */
	protected Handler uiHandler;
	
	protected ActionBar bar;
	
	protected abstract View createRootView(LayoutInflater inflater, ViewGroup container);
	protected abstract void initializeComponents();
	protected abstract void loadData();
	protected abstract void bindEvents();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ctx = getActivity();
		uiHandler = new UIHandler();
		
		// The dialog is only created here. Subclasses decide when to show it.
		dlg = new ProgressDialog(ctx);
		dlg.setMessage(getString(R.string.loading_message));
		dlg.setCancelable(false);
		dlg.setIndeterminate(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		this.container = container;
		
		this.rootView = createRootView(inflater, container);
		
		// The cast assumes the host is a SherlockFragmentActivity. bar must be set before
		// initializeComponents, because subclasses call setActionBar from there.
		bar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
		
		initializeComponents();
		
		bindEvents();
		
		loadData();
		
		// Keeps the soft keyboard hidden when the screen appears.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		return rootView;
	}
	
	@Override
	public void onClick(View v)
	{

	}
	
	protected void callNextFragment(Fragment f, Bundle bundle, int id_content)
	{
		callNextFragment(f, bundle, id_content, true);
	}
	
	/**
	 * Sets the arguments and replaces the content of the id_content container with f, using the
	 * open transition. When addToBack is true, the transaction is recorded so Back restores the
	 * previous fragment; the three-argument overload always passes true. A NullPointerException,
	 * for example when getActivity returns null, is printed and nothing is committed.
	 */
	protected void callNextFragment(Fragment f, Bundle bundle, int id_content, boolean addToBack)
	{
		try
		{
			f.setArguments(bundle);
			
			FragmentManager manager = getActivity().getSupportFragmentManager();
			
			FragmentTransaction ft= manager.beginTransaction();
			ft.replace(id_content, f);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			
			if(addToBack) ft.addToBackStack(null);
			ft.commit();
		}
		catch(NullPointerException nex)
		{
			nex.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * If a target fragment is set, sends it a cancelled result with RequestCode.BACK and the
	 * activity's intent. Otherwise it does nothing.
	 */
	public void onFrameBackPressed()
	{
		if(getTargetFragment() != null)
			getTargetFragment().onActivityResult(RequestCode.BACK, Activity.RESULT_CANCELED, getActivity().getIntent());
	}
	
	public void onBackPressed()
	{
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Registers this fragment with MainActivity, so onActivityCreated can later put it into a
		// saved bundle under "mContent".
		if(ctx instanceof MainActivity)
			((MainActivity) ctx).setFragmentState(AbstractFragment.this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Compares the exact class, so a subclass of MainActivity is skipped here, unlike the
		// instanceof check in onSaveInstanceState.
		if(savedInstanceState != null && ctx.getClass() == MainActivity.class)
		{
			Fragment mContent = ((MainActivity) ctx).getFragmentState();
			
			if(mContent != null)
				getActivity().getSupportFragmentManager().putFragment(savedInstanceState, "mContent", mContent);
		}
	}
	
	protected void showActionBar()
	{
		bar.show();
	}
	
	protected void hideActionBar()
	{
		bar.hide();
	}
	
	/**
	 * Must run after onCreateView has set bar, since bar is dereferenced at once.
	 */
	protected void setActionBar(String title)
	{
		bar.setCustomView(R.layout.custom_action_bar);
		
		View cView = bar.getCustomView();
		
		final TextView bar_title = (TextView) cView.findViewById(R.id.text_title);
		
		bar_title.setText(title);
		
		bar_title.setTypeface(TypefaceManager.getTypeface(ctx, TypefaceManager.FontType.FONT_TITLE), Typeface.BOLD);
		
		// DataSource's update methods write to these static views, so both must be assigned before
		// the calls just below.
		DataSource.txtPokeCounter = (TextView) bar.getCustomView().findViewById(R.id.txt_poke_counter);
		
		DataSource.txtMsgCounter = (TextView) bar.getCustomView().findViewById(R.id.txt_msg_counter);
		
		// A failed counter refresh is printed and does not stop the rest of the bar setup.
		try {
			DataSource.updatePokeCounter(ctx);
			DataSource.updateMsgCounter(ctx);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		ImageView imgMenu = (ImageView) cView.findViewById(R.id.img_menu);
		// The menu icon toggles the sliding menu, which requires the host to be a
		// SlidingFragmentActivity.
		imgMenu.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				((SlidingFragmentActivity)getActivity()).toggle();
			}
		});
		
		ImageView imgPoke = (ImageView) cView.findViewById(R.id.img_poke);
		imgPoke.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Not added to the back stack, so Back does not return to the current fragment.
				// No menu entry stays selected, so the entry of the screen left behind opens again.
				LeftMenuFragment.BUTTON_SELECTED = -1;
				callNextFragment(new PokeListFragment(), null, R.id.content_frame, false);
			}
		});
		
		ImageView imgChat = (ImageView) cView.findViewById(R.id.img_chat);
		// The chat icon opens the secondary sliding menu.
		imgChat.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				((SlidingFragmentActivity) getActivity()).showSecondaryMenu();
			}
		});
		
		// Sets the same view that was inflated above as the custom view again.
		bar.setCustomView(cView);
	}
	
	/**
	 * Writes the text directly, without DataSource's rule of hiding the badge at zero.
	 */
	protected void setPokeCounter(String pokes)
	{
		((TextView)bar.getCustomView().findViewById(R.id.txt_poke_counter)).setText(pokes);
	}
	
	@SuppressLint("HandlerLeak")
	public class UIHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Dismisses only when the dialog is showing. An exception from dismiss is printed and
			// ignored.
			if (dlg != null && dlg.isShowing())
				try {
					dlg.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		}
	}
	
}
