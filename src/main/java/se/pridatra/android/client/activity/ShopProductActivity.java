/*
 * Lists the products of one shop category, with an optional image header and a footer of
 * description sections, and sends a tapped product to a message dialog, a confirmation dialog, a
 * purchase screen or a payment-method chooser depending on its options. The category, products and
 * subtitle come from a retained instance, from stash keys in the intent, or, when both category
 * and products are not yet known, from a PurchaseManager lookup whose onResult callback stores
 * them and calls showProducts on the UI thread. The fields category, proposals and subtitle are
 * shared by these paths and handed to the next instance on a configuration change. The fields
 * buyNavigate and dialogHeader keep an open message dialog so that onCreate can show it again.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.WisepilotSE.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.PurchaseCallback;
import se.pridatra.android.client.PurchaseManager;
import se.pridatra.android.client.billing.googleplay.state.BillingState;
import se.pridatra.android.client.billing.googleplay.util.BillingHelper;
import se.pridatra.android.client.billing.googleplay.util.BillingResult;
import se.pridatra.android.client.billing.googleplay.util.BillingSetupListener;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectStash;
import se.pridatra.android.client.util.ResultReceiverIntents;
import se.pridatra.android.client.util.RowItem;
import se.pridatra.model.Entry;
import se.pridatra.model.MapItem;
import se.pridatra.model.MapMarker;
import se.pridatra.model.Venue;

public class ShopProductActivity extends BaseActivity implements PurchaseCallback {

	private CompositeAdapter<RowItem> productAdapter;
	private ListView listView;
	private LinearLayout footerView;
	/**
	 * Header and message of a single type-0 option; a non-null buyNavigate means the dialog is
	 * still open and must be restored, and its OK button clears it.
	 */
	String dialogHeader = null;
	String buyNavigate = null;
	private Entry proposals[] = null;
	private MapItem category = null;
	private String subtitle = null;
	/**
	 * Only used on the lookup path; it is passed to shop.findGroup in onResult.
	 */
	private String categoryId = null;
	/**
	 * Set up only when billing is supported, and disposed and cleared in onStop.
	 */
	private BillingHelper billing = null;
	/**
	 * Read from the intent only on a fresh start; onStart resets it so later starts log the normal
	 * view event.
	 */
	private boolean fromNotification = false;
	private AlertDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Nothing below runs, not even setContentView, unless ensureStarted returns true.
		if (ensureStarted()) {
			setContentView(R.layout.activity_shop_product);

			listView = (ListView)findViewById(android.R.id.list);
			productAdapter = new CompositeAdapter<RowItem>(this, R.layout.composite_list_item_level_2_with_arrow_no_icon);
			
			// Retained data wins over the intent, so after a rotation the loaded products are
			// reused instead of reading the stash keys again.
			ShopProductData data = (ShopProductData)getLastCustomNonConfigurationInstance();
			if (data != null) {
				category = data.getShop();
				proposals = data.getProducts();
				subtitle = data.getName();
			} else {				
				Intent intent = getIntent();
				fromNotification = intent.getBooleanExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", false);
				// An absent extra yields the key -1.
				category = (MapItem)ObjectStash.fetch(intent.getIntExtra("ProductCategoryKey", -1));
				proposals = (Entry[])ObjectStash.fetch(intent.getIntExtra("SubscriptionProposalsKey", -1));
				subtitle = (String)ObjectStash.fetch(intent.getIntExtra("subtitle", -1));
			}
			
			if (category != null && proposals != null) {
				showProducts(category, proposals, subtitle);
			} else {
				// Runs when either category or proposals is still null, e.g. a rotation before
				// onResult arrived; the saved "productCategory" then takes precedence over the
				// intent's "categoryId".
				categoryId = (savedInstanceState != null) ? savedInstanceState.getString("productCategory") : getIntent().getStringExtra("categoryId");
				// On QNX, or without billing support, the lookup starts at once; otherwise it
				// starts after billing setup finishes, whatever the BillingResult.
				if (Application.isQnx || !BillingState.isSupported()) {
					PurchaseManager.getInstance().startPurchase(this, this);
				} else {
					billing = new BillingHelper(this);					
					billing.startSetup(new BillingSetupListener() {

						@Override
						public final void onSetupFinished(BillingResult result) {
							PurchaseManager.getInstance().startPurchase(ShopProductActivity.this, ShopProductActivity.this);
						}

					});
				}
			}
			
			// Reopens the message dialog that was showing before recreation.
			if (savedInstanceState != null) {
				buyNavigate = savedInstanceState.getString("BuyNavigate");
				dialogHeader = savedInstanceState.getString("DialogHeader");
				if (buyNavigate != null) {
					showMessage(dialogHeader, buyNavigate);
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!finishing && !ensureStarted()) {
			
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Both branches put the same Category value; only the event name differs.
		Map<String, String> parameters = new HashMap<String, String>();
		if (fromNotification) {
			parameters.put("Category", category != null ? category.toString() : "N/A");
			FlurryAgent.logEvent("Opened product list from push notification", parameters);
			fromNotification = false;
		} else {
			parameters.put("Category", category != null ? category.toString() : "N/A");
			FlurryAgent.logEvent("Shop product list viewed", parameters);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (billing != null) {
			billing.dispose();
			billing = null;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outBundle) {
		outBundle.putString("BuyNavigate", buyNavigate);
		outBundle.putString("DialogHeader", dialogHeader);
		// The loaded category's name is preferred over the requested id; when both are null no key
		// is written and onCreate reads null.
		if(category != null) {
			outBundle.putString("productCategory", category.getName());
		} else if (categoryId != null) {
			outBundle.putString("productCategory", categoryId);
		}
		super.onSaveInstanceState(outBundle);
	}
	
	/**
	 * Writes the extra that onCreate reads as categoryId when no products were passed.
	 */
	public static void putCategoryExtra(Intent intent, String first) {
		intent.putExtra("categoryId", first);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Category and proposals may still be null here if the lookup had not finished, which
		// sends the next onCreate back to the lookup path.
		return new ShopProductData(this, proposals, category, subtitle);
	}

	/**
	 * Clearing buyNavigate on OK stops onSaveInstanceState from saving the dialog for restoration.
	 */
	private void showMessage(String header, String message) {
		createAlertDialog(header, message, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				buyNavigate = null;
			}

		}).show();
	}
	
	private void showProducts(final MapItem category, final Entry[] proposals, final String subtitle) {
		ProductItem[] items = new ProductItem[proposals.length];
		for (int i = 0; i < proposals.length; i++) {
			items[i] = new ProductItem(this, proposals[i]);
			productAdapter.addItem(items[i]);
		}
		
		// The image header is added only when the category carries image data, and it is not
		// selectable.
		if (category != null) {
			final byte[] imgData = category.getData();
			if (imgData != null) {
				Bitmap image = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
				
				LinearLayout header = (LinearLayout)getLayoutInflater().inflate(R.layout.product_list_header, listView, false);
				if (header != null) {
					ImageView imgView = new ImageView(header.getContext());
					imgView.setAdjustViewBounds(true);
					imgView.setImageBitmap(image);
					header.addView(imgView);
					listView.addHeaderView(header, null, false);
				}
			}
		}
		
		// Added as a footer only when addDescriptionSections accepts it, which needs a non-null
		// category.
		footerView = (LinearLayout)getLayoutInflater().inflate(R.layout.product_list_footer,  listView,  false);
		if (addDescriptionSections(footerView, category)) {
			listView.addFooterView(footerView, null, false);
		}
		
		listView.setAdapter(productAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Intent intent = ResultReceiverIntents.createIntent(ShopProductActivity.this, ShopPaymentActivity.class);
				
				// getItemAtPosition on the ListView accounts for the header, so the position maps
				// to the right product.
				final ProductItem item = (ProductItem)parent.getItemAtPosition(position);
	            if (item != null) {
	            	final Vector options = (item.getProduct() != null) ? item.getProduct().getOptions() : null;
	            	if (options != null) {
	            		// A single type-0 option shows its url as a message, a single type-11
	            		// option buys at once, any other single option asks for confirmation
	            		// first, and several options, or none, go to the payment chooser.
	            		if (options.size() == 1 && ((MapMarker)options.get(0)).type == 0) {
	            			buyNavigate = ((MapMarker)options.get(0)).url;
	            			dialogHeader = ((MapMarker)options.get(0)).description;
	            			// A blank description gives a dialog without a title.
	            			showMessage(dialogHeader.trim().equals("") ? null : dialogHeader, buyNavigate);
	            		} else if (options.size() == 1) {
	            			final MapMarker ae = (MapMarker)options.get(0);
	            			if (ae.type == 11) {
		            			Intent beBoughtIntent = ResultReceiverIntents.createIntent(ShopProductActivity.this, ShopPurchaseInProgressActivity.class);
		            			try {
		            				// If serialization fails the error is only printed and the
		            				// purchase screen still starts without the payment method.
		            				ResultReceiverIntents.putSerialized(beBoughtIntent, "PaymentMethod", ae);
								} catch (IOException e) {
										e.printStackTrace();
								}
		            			beBoughtIntent.putExtra("com.pridatra.extra.SUBSCRIPTION", item.getProduct().required);

		            			startActivityForResult(beBoughtIntent, 0);
	            			} else {
		            			String buy = getResources().getText(R.string.GENERAL_BUY).toString();
		                        String cancel = getResources().getText(R.string.BUTTON_CANCEL).toString();
		                        
		                        // The option's url is the confirmation text with literal
		                        // backslash-n sequences removed; a null url falls back to the
		                        // default confirmation message.
		                        dialog = createDialog(null, (ae.url == null) ? getString(R.string.CONFIRM_PURCHASE_MESSAGE) : ae.url.replace("\\n", ""))
		                        	.create();
		                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, buy, new DialogInterface.OnClickListener() {
		
		                            public void onClick(DialogInterface dialog, int whichButton) {
		                                Intent beBoughtIntent = ResultReceiverIntents.createIntent(ShopProductActivity.this, ShopPurchaseInProgressActivity.class);
		                                try {
											ResultReceiverIntents.putSerialized(beBoughtIntent, "PaymentMethod", ae);
										} catch (IOException e) {
											e.printStackTrace();
										}
		                                beBoughtIntent.putExtra("com.pridatra.extra.SUBSCRIPTION", item.getProduct().required);
	
		                                startActivityForResult(beBoughtIntent, 0);
		                            }
		                        });
		                        // Cancel only closes the dialog.
		                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int whichButton) { }
		                        });
		                        dialog.show();
	            			}
	            		} else {
	            			MapMarker[] methods = new MapMarker[options.size()];
	            			for (int i = 0; i < options.size(); i++) {
	            				methods[i] = (MapMarker)options.get(i);
	            			}
	            			// The intent carries only the stash key for the method array, not the
	            			// array itself.
	            			intent.putExtra("PaymentMethodsKey", ObjectStash.store(methods));
	            			intent.putExtra("Header", category.getDescription());
	            			intent.putExtra("com.pridatra.extra.SUBSCRIPTION", item.getProduct().required);

	            			// For example, group "Maps" and title "Sweden" give the subtitle "Maps
	            			// - Sweden".
	            			String text = item.getProduct().groupName + " - " + item.getProduct().title;
	            			intent.putExtra("Subtitle", text);
	            			Map<String, String> parameters = new HashMap<String, String>();
	            			parameters.put("Product", category.getDescription() + " " + text);
	            			FlurryAgent.logEvent("Shop select payment", parameters);
		            		startActivityForResult(intent, 0);
	            		}
	            	}
	            }
				
			}
		});

		// Without a category the title falls back to the My Shop string.
		setTitle((category != null) ? category.getDescription() : getResources().getString(R.string.MOBILE_SHOP_MY_SHOP));
		setSubtitle(subtitle);
	}

	// Builds a header and a text view for each "<b>header</b>\ntext" section of the category text
	private boolean addDescriptionSections(LinearLayout addTo, MapItem category) {
		if (addTo != null && category != null) {
			// Hides the layout's existing children so that only the generated sections show.
			for (int i = 0; i < addTo.getChildCount(); i++) {
				addTo.getChildAt(i).setVisibility(View.GONE);
			}
			String[] textSections = category.getText().split("<b>");
			LinearLayout headerLayout;
			TextView textView;
			String[] tmpSection;
			// Index 0 is skipped because it is the text before the first "<b>"; for
			// "Intro<b>Terms</b>\nPay monthly<b>Info" the sections are "Terms" with text "Pay
			// monthly", then header "Info" with no text view because it lacks "</b>\n".
			for (int i = 1; i < textSections.length; i++) {
				tmpSection = textSections[i].split("</b>\n");
				headerLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.composite_header_with_line, addTo, false);
				((TextView)headerLayout.findViewById(R.id.headerTextView)).setText(tmpSection[0]);
				addTo.addView(headerLayout);
				if (tmpSection.length > 1) {
					textView = (TextView)getLayoutInflater().inflate(R.layout.shop_product_footer_text, addTo, false);
					textView.setText(tmpSection[1].trim());
					addTo.addView(textView);
				}
			}
			// True even when the text has no "<b>" and no section is added.
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public final void onResult(final Venue shop) {
		// Called when the lookup started in onCreate completes; the views are changed only inside
		// runOnUiThread below.
		dismissProgress();
		
		final Vector entries = shop.getCategories();
		// The subtitle is shop.getFax() if the categories contain it, otherwise the first
		// category, and null when there are none.
		final String tSubTitle = (entries == null || entries.size() == 0) ? null : (entries.contains(shop.getFax()) ? shop.getFax() : (String)entries.get(0));
		
		final MapItem tCategory = shop.findGroup(categoryId, tSubTitle);
		Vector vector = shop.getEntriesIn(tCategory, tSubTitle);
		final Entry[] tProposals = new Entry[vector.size()];
		for (int i = 0; i < tProposals.length; i++) {
			tProposals[i] = (Entry)vector.get(i);
		}

		// Stored before posting so that onRetainCustomNonConfigurationInstance and
		// onSaveInstanceState see the loaded data even before the list is shown.
		category = tCategory;
		proposals = tProposals;
		subtitle = tSubTitle;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProducts(tCategory, tProposals, tSubTitle);
			}
		});
	}
	
}
