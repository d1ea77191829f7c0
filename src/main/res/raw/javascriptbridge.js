// Bridge between a listing page and the framework (ListingWebViewWrapper appends it to the page).
// The page calls the functions of window.xone with the command's data as an object and an optional
// callback; each passes its command to the framework's "android" interface
// (ListingJavascriptInterface.callSdk), and the result comes back as callback(result, error).
// Functions the device can't serve are left out of window.xone; the framework puts those it can
// serve, and module.constants, in place of the INJECT line.
(function (window) {
  'use strict';
  var module = {};
  var nextCallbackId = 0;

  function callSdk(cmd, data, callback) {
    var callbackName = null;
    if (typeof callback === 'function') {
      callbackName = '__xoneCallback' + (nextCallbackId++);
      window[callbackName] = function (result, error) {
        delete window[callbackName];
        callback(result, error);
      };
    }
    window.android.callSdk(cmd, JSON.stringify(data || {}), callbackName);
  }

  function command(cmd) {
    return function (data, callback) {
      callSdk(cmd, data, callback);
    };
  }

  var takePhoto = command('takePhoto');
  var postPhoto = command('postPhoto');
  var phoneCall = command('phoneCall');
  var addToContactsInBackground = command('addToContactsInBackground');
  var sendTextMessage = command('sendTextMessage');
  var passbook = command('passbook');

  module.close = command('close');
  module.track = command('track');
  module.reportError = command('reportError');
  module.getNativeNetworks = command('getNativeNetworks');
  module.addToContacts = command('addToContacts');
  module.nativePost = command('nativePost');
  module.share = command('share');
  module.alert = command('alert');
  module.screenshot = command('screenshot');

  // INJECT

  // Errors the page does not catch are reported as uncaught.
  window.addEventListener('error', function (event) {
    module.reportError({
      message: event.message,
      source: event.filename,
      lineNumber: event.lineno,
      columnNumber: event.colno,
      stackTrace: event.error && event.error.stack ? String(event.error.stack) : '',
      timestamp: Date.now(),
      caught: false
    });
  });

  window.xone = module;
})(window);
