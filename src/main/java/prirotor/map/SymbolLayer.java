package prirotor.map;

import com.app.encoding.ParsedUrl;
import com.app.logging.Logger;
import java.util.Hashtable;
import prirotor.DatasetIterator;
import prirotor.GeoCursor;
import prirotor.RouteException;
import prirotor.config.Config;
import prirotor.config.ConfigException;
import prirotor.config.DataListener;
import prirotor.config.DataLoader;
import prirotor.config.ImageCache;
import prirotor.config.ObjectList;
import prirotor.map.draw.BitmapImage;
import prirotor.map.draw.CanvasPainter;
import prirotor.map.render.ColumnBinding;
import prirotor.map.render.LayerException;

/**
 * Draws symbols on top of the background layer. Default is to render color points. <br>
 * Symbols may be arranged based on a field value. it is possible to decide symbol rendering
 * from a field using the imageAttribute.
 */
public final class SymbolLayer extends DatasetLayer implements DataListener {

	private final static Logger log = Logger.forTag("prirotor.map.SymbolLayer");

	private static String imagePrefix = "";
	private boolean indexedKeys;
	private final Hashtable imageUrls = new Hashtable();
	private int color = 0;
	private int symbolWidth = 4;
	private int primaryFlag = 1;
	private int secondaryFlag = 2;
	private short keyIndex = Short.MAX_VALUE;
	private ObjectList symbolEntries = null;
	private String pathPrefix = "";
	private final ColumnBinding symbolMap = new ColumnBinding(null);

	/**
	 * Creates a new instance of SymbolLayer.
	 * @param conf Layer configuration, not <CODE>null</CODE>
	 * @param dpro A layer provider
	 * @throws ConfigException Configuration error
	 * @throws RouteException Database error
	 * @throws LayerException Layer types does not match, or dataset not found
	 */
	SymbolLayer(Config conf, LayerContext dpro) throws
	ConfigException, RouteException, LayerException {
		super(conf, dpro);

		symbolWidth = conf.getInt("width", symbolWidth);
		color = StyleParser.parseColor(conf, "color", this.color);

		if (conf.hasAttribute("symbolAttribute"))
			symbolMap.bindColumn(
				dataset.getItemByName(className),
				conf.getString("symbolAttribute", null));

		if (conf.hasAttribute("imageAttribute"))
			symbolMap.bindColumn(
				dataset.getItemByName(className),
				conf.getString("imageAttribute", null));

		if (conf.hasAttribute("image"))
			requestImage(conf.getString("image"), new Short((short)-1), true);

		Config[] image = conf.getChildren("image");

		if (image != null) {
			for (int i = 0; i < image.length; i++) {
				boolean tmp = image[i].hasAttribute("file");
				String key = tmp?
					image[i].getString("value", null):
					image[i].getString("key", null);

				final String srcAttr = (tmp ? "file" : "value");
				final String src = image[i].getString(srcAttr);

				// Image entries with a "file" attribute are keyed by "value"; otherwise the key is
				// "key" and the source is "value".
				imageUrls.put(key, src);
				requestImage(src, key, true);
			}
		}
	}

	@Override
	public final void draw(CanvasPainter buff, DatasetIterator it) throws RouteException {
		buff.setColor(color);

		final int[] bounds = new int[4];

		// 1st (x_minimum,y_minimum), 2nd: (x_maximum, y_maximum)
		getProjection().getViewport(bounds);
		getProjection().getBounds(bounds);

		GeoCursor dtc = it.getCursor();

		// rendering current feature
		int[] tmp = new int[2];
	
		while (it.advance(dtc)) {
			dtc.fillCoordinates(tmp);
		
			int xMin = tmp[0];
			int yMin = tmp[1];
			
			// check that it is within the viewport
			if (xMin >= bounds[0] && xMin <= bounds[2] && yMin >= bounds[1] && yMin <= bounds[3]) {
				tmp[0] = xMin;
				tmp[1] = yMin;
				getProjection().project(tmp, tmp);

				xMin = tmp[0];
				yMin = tmp[1];

				// load image if required
				BitmapImage bitmap = findSymbol(dtc);
				if (bitmap == null) {
					bitmap = (BitmapImage) symbolMap.getValue(dtc);
				}
				
				if (bitmap == null || bitmap.isEmpty()) {
					// draw default point
					buff.fillRect(xMin - (symbolWidth / 2), yMin - (symbolWidth / 2), symbolWidth, symbolWidth);
				} else {
					buff.drawImage(bitmap, xMin, yMin, primaryFlag|secondaryFlag);
				}
			}
		}

		// Outside intermediate mode, cached symbols not used during this draw are evicted and the
		// counts are cleared for the next pass.
		if(!isIntermediate() && symbolEntries != null) {
			for(int i = symbolEntries.size()-1; i >= 0; --i) {
				SymbolEntry p = (SymbolEntry) symbolEntries.get(i);

				if(p.refCount==0)
					symbolEntries.removeAt(i);

				p.refCount = 0;
			}
		}
	}

   /** Find and loads an image or creates a new entry which is loaded.
	* @param dtc supplies a current feature, not <CODE>null</CODE>
	* @return <CODE>null</CODE> if the symbol is not immediately available, otherwise return an image object, not <CODE>null</CODE>
	* @see BitmapImage
	* @see GeoCursor
	*/
	private BitmapImage findSymbol(GeoCursor dtc) {

		BitmapImage image = null;

		// Short.MAX_VALUE means no key column, so per-feature symbol lookup is off; it is never
		// changed here.
		if (keyIndex != Short.MAX_VALUE) {
			try {
				String name;

				if (indexedKeys)
					name = dtc.getSibling((int)keyIndex).getFieldName();
				else
					name = dtc.getStringAt(keyIndex);

				// An empty key name means no symbol, so the caller falls back to the bound image
				// or a square.
				if (name.length() == 0)
					return null;

				if (symbolEntries == null)
					symbolEntries = new ObjectList();

				for (int i = 0; i < symbolEntries.size(); i++) {
					SymbolEntry entry = (SymbolEntry)symbolEntries.get(i);

					// entry found?
					if (name.equals(entry.key)) {
						entry.refCount++;
						return entry.image;
					}
				}

				// entry not found, create the entry, image == null
				SymbolEntry entry = new SymbolEntry();
				entry.key = name;
				entry.refCount++;

				symbolEntries.add(entry);
				// Until the load event fills entry.image, the feature is drawn from the symbol map
				// or as a default square.
				requestImage(name, entry, false);
				image = null;
			} catch(ArrayIndexOutOfBoundsException ee) {
			}
		}

		return image;
	}

	/**
	 * Resolves the image and sends a request for it.
	 * @param hexRef not <CODE>null</CODE>.
	 * @param id not <CODE>null</CODE>
	 * @param keep <CODE>true</CODE> to keep a reference to the image resource.
	 */
	private void requestImage(String hexRef, Object id, boolean keep) {
		String src;

		// "i:" names expand to imagePrefix + name + ".png"; other relative paths get pathPrefix.
		if (hexRef.indexOf("i:") == 0)
			src = imagePrefix + hexRef.substring(2) + ".png";
		else if (!hexRef.startsWith("/") && !ParsedUrl.isUrl(hexRef))
			src = pathPrefix + hexRef;
		else
			src = hexRef;

		// The load type is 1 to keep the image and 3 otherwise; nothing is requested while
		// DataLoader is inactive.
		byte type = (byte) (keep ? 1 : 3);

		if(DataLoader.isActive()) {
			ImageCache.getInstance().load(src, src, type, this, id);
		}
	}

	@Override
	public final void onEvent(Object src, Object id, Object origin, Object obj) {
		BitmapImage image = (BitmapImage) obj;

	   /*
		* Loading events of the following form:
		* - (Short)-1: default image
		* - (Short)key: symbol map/image map
		* - (SymbolEntry): symbol entry does exist in symbol list
		* - (String)key: symbol map/image for source
		*/
		if (id instanceof Short) {
			short key = ((Short) id).shortValue();

			if (key == -1) {
				symbolMap.setDefaultValue(image);
			}
			else if (key < 0) {
				symbolMap.setDefaultValue(image);
			}
			else
				symbolMap.setValueAt(key, image);
		} else if (id instanceof SymbolEntry) {
			((SymbolEntry) id).image = image;
		} else if (id instanceof String) {
			String key = (String) id;

			try{
				symbolMap.setValueByKey(key, image);
			}
			catch(RouteException e){
				log.error("Failed loading image, invalid key for image url.");
			}
		}

		// Outside intermediate mode each loaded image triggers a listener update so the map redraws.
		if(!isIntermediate())
			refreshUpdater();
	}

	@Override
	public final void onFailure(Object src, Object id, Object origin, String message) {
		log.warn("SymbolLayer, failed to load image: " +message);
	}
}
