/*
 * Entry screen that, once started, turns debug logging off outside demo mode, registers the Amazon
 * purchase observer for the Amazon-store build, and then opens the map screen, passing on any
 * blackberry_url extra. When an exit was requested it finishes instead.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.inapp.purchasing.PurchasingManager;

import se.pridatra.android.client.billing.amazon.AmazonPurchaseObserver;
import se.pridatra.gps.Core;
import se.pridatra.gps.UserSettings;

public class MainActivity extends BaseActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if(this.ensureStarted()) {
		   if(!UserSettings.getInstance().isDemoMode()) {
		    	  UserSettings.getInstance().debugLogging = false;
		      }
		      //Amazon in app purchasing
	      	 if ("AMAZAPPSTORE".equals(Core.getInstance().settings.getString("configBuildSuffix"))) {
		         PurchasingManager.registerObserver(new AmazonPurchaseObserver(getApplicationContext()));
			  }
			  final Intent passedInIntent = this.getIntent();
			  Intent intent = new Intent(this, ShowMapActivity.class);
			  if (passedInIntent.getStringExtra("blackberry_url") != null) {
				 intent.putExtra("blackberry_url", passedInIntent.getStringExtra("blackberry_url"));
			  }
			  // The exit check comes after setup, so logging and billing are still set before
			  // finishing.
			  if(Core.getInstance().navigator.isExitRequested()) {
				  this.finish();
			  } else {
				  this.startActivity(intent);
			  }
      }
   }


   @Override
   protected void onStart() {
      super.onStart();
   }

}
