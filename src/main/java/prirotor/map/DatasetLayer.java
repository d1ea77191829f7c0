/*
 * Reads the features of a geographic dataset for the current map view and hands them to a
 * subclass's draw(buff, iterator). The constructor gets the dataset from the context's cache,
 * reads display options and builds a filter chain from child config elements. update and
 * isDisplayable rebuild the iterator only when bounds, level, mode or filter use change,
 * optionally wrapping it in the filter chain. draw(buff) uses that iterator once and then reset
 * detaches it. All iterator work goes through one static lock shared by every dataset layer.
 */
package prirotor.map;

import com.app.encoding.StringUtils;
import com.app.logging.Logger;
import prirotor.AttributeFilter;
import prirotor.DatasetIterator;
import prirotor.DelegatingNode;
import prirotor.GeoDataset;
import prirotor.LinkRefIterator;
import prirotor.ProximityFilter;
import prirotor.RouteException;
import prirotor.TileSegmentIterator;
import prirotor.config.Config;
import prirotor.config.ConfigException;
import prirotor.config.DataListener;
import prirotor.config.MapProjection;
import prirotor.map.draw.CanvasPainter;
import prirotor.map.render.LayerException;

/**
 * DatasetLayer is a base class for any layer requiring adherence to dataset rules.
 */
public abstract class DatasetLayer extends Layer {

	private final static Logger log = Logger.forTag("prirotor.map.PriroTorLayer");

	/**
	 * Static, so iterator set-up, dataset opening, reset and subclass drawing are serialized
	 * across all dataset layer instances, not just within one.
	 */
	protected final static Object lock = new Object();

	protected GeoDataset dataset = null;
	/**
	 * Clipped bounds the current iterator was built for; later updates compare fresh bounds
	 * against these to decide whether the iterator can be kept.
	 */
	private final int[] bounds = new int[4];	// min x, min y, max x, max y
	private String datasetName = null;
	private String datasetKey = null;
	private int maxLevel = -1;
	private double resolutionFactor = 1.0;
	private boolean enabled = true;
	
	/**
	 * Head of the filter chain; each configured filter wraps the previous head, so the last child
	 * element in the config ends up outermost.
	 */
	private DelegatingNode filter;

	protected DatasetIterator iterator;

	private final UpdateNotifier updater = new UpdateNotifier();
	private short[] shortBuffer = null;

	private final String database;
	protected String className;

	private final LayerContext provider;
	/**
	 * Set once openDataset fails with IllegalArgumentException; later calls then throw
	 * RouteException at once instead of retrying.
	 */
	private boolean datasetFailed = false;

	private boolean forced = false;
	private boolean intermediate = false;

	DatasetLayer(Config conf, LayerContext dpro) throws ConfigException, RouteException,
	LayerException {

		super(conf);

		setSynchronous(false);
		
		String dbase = conf.getString("database","");
		// A non-empty database path is resolved through the config; an empty one stays empty.
		this.database = dbase.length() > 0? conf.resolve(dbase): dbase;
		String key = conf.getString("key", "");
		
		String dataset = conf.getString("dataset", null);
		this.dataset = dpro.getManager().getDataset(database,key,dataset);
		if(this.dataset==null) throw new LayerException("Dataset required by layer is not available!");								   

		provider = dpro;
		this.className = conf.getString("className", null);

		// An unnamed layer takes its class name as its display name.
		if (getName().equals(""))
			setName(className);

		String attributeName = conf.getString("infoAttribute", "");
		if (attributeName.length() > 0) {
			// A single infoAttribute gets a category key made unique per instance, e.g. "street"
			// on an object with hash 42 becomes "street.42".
			setAttributes(new String[] {
							  attributeName + "." + Integer.toString(hashCode())},
						  new String[] {attributeName});
		} else {
			setInfo(conf.getChildren("Info"));
		}

		resolutionFactor = conf.getDouble("resolutionFactor", resolutionFactor);

		// fixMaxLevel wins over fixedMaxLevel; with neither set the cap stays -1, which
		// computeLevel treats as no cap.
		maxLevel = conf.getInt("fixMaxLevel", conf.getInt("fixedMaxLevel", maxLevel));

		// Child elements with any other name are ignored, and filters stack in document order.
		Config[] filters = conf.getChildren();
		for(int i=0;i<filters.length;i++) {
			String fn = filters[i].getName();
			if(fn.equals("AttributeFilter")) {
				Config f = filters[i];

				String attrName = f.getString("attribute", null);
				String op = f.getString("op", null);
				String value = f.getString("value", null);
				int filterOp = 0;
				// Operators match case-insensitively and map to AttributeFilter codes, e.g. "lte"
				// gives 3 and "IN" gives 7; any unlisted operator aborts construction.
				if(op.equalsIgnoreCase("EQ")) filterOp = 0;
				else if(op.equalsIgnoreCase("NEQ")) filterOp = 1;
				else if(op.equalsIgnoreCase("GT")) filterOp = 4;
				else if(op.equalsIgnoreCase("GTE")) filterOp = 5;
				else if(op.equalsIgnoreCase("LT")) filterOp = 2;
				else if(op.equalsIgnoreCase("LTE")) filterOp = 3;
				else if(op.equalsIgnoreCase("MATCH")) filterOp = 6;
				else if(op.equalsIgnoreCase("IN")) filterOp = 7;
				else if(op.equalsIgnoreCase("NIN")) filterOp = 8;
				else throw new ConfigException("Unknown operator in attribute filter, "+op);

				if(AttributeFilter.isSingleValueOp(filterOp)) this.filter = new AttributeFilter(this.filter,attrName,filterOp,value);
				else {
					// Multi-value operators split the value on the first character of the
					// separator, so "a b c" with the default space yields three values.
					String sep = f.getString("separator", " ");
					String[] values = StringUtils.split(value,sep.charAt(0));
					this.filter = new AttributeFilter(this.filter,attrName,filterOp,values);
				}
			}
			else if(fn.equals("RefToFilter")) {
				String fieldName  = filters[i].getString("attribute", null);
				this.filter = new LinkRefIterator(this.filter, fieldName);
			}
			else if(fn.equals("UniqueFilter")) {
				Config f = filters[i];

				int minrefs = f.getInt("minRefs",1);
				// Without explicit limits the reference count range is 1 to Short.MAX_VALUE.
				int maxrefs = f.getInt("maxRefs",Short.MAX_VALUE);
				this.filter = new TileSegmentIterator(this.filter, minrefs, maxrefs);
			}
			else if(fn.equals("Picker")) {
				Config f = filters[i];
				double worldX = f.getDouble("x", 0.0d);
				double worldY = f.getDouble("y", 0.0d);
				double worldRadius = f.getDouble("radius", 0.0d);

				// World coordinates are converted to dataset units by dividing by each axis's
				// scale ratio, e.g. x 500 with ratio 0.5 becomes 1000; the radius uses the y
				// ratio.
				int[] p = new int[] {
					(int)(worldX/this.dataset.getScaleRatio(0)),
					(int)(worldY/this.dataset.getScaleRatio(1))
				};
				
				this.filter = new ProximityFilter(this.filter, p, (int)(worldRadius/this.dataset.getScaleRatio(1)));
			}
		}
	}

	/**
	 * Builds parallel category and attribute arrays, one entry per Info section; a section missing
	 * either value aborts the whole configuration.
	 */
	private final void setInfo(Config[] sections) throws ConfigException {
		String[] categories = new String[sections.length];
		String[] attributes = new String[sections.length];

		for (int i = 0; i < sections.length; i++) {
			Config cfg = sections[i];
			String category = cfg.getString("category", null);
			String attribute = cfg.getString("attribute", null);

			if (category==null || attribute==null)
				throw new ConfigException("Info-tag requires both category and attribute values.");

			categories[i] = category;
			attributes[i] = attribute;
		}

		setAttributes(categories, attributes);
	}

	private void openDataset() throws RouteException {
		if (dataset != null)
			return;

		if (datasetFailed)
			throw new RouteException("Dataset not open " + getName());

		try {
			synchronized (lock) {
				this.dataset = provider.openDataset(database, datasetKey, datasetName);
			}
		} catch (IllegalArgumentException e) {
			datasetFailed = true;
			throw e;
		}
	}

	@Override
	public final boolean isDisplayable(DataListener listener) {
		// Builds the iterator without filters on the asynchronous path, and reports false when the
		// dataset lacks the computed level.
		updateIterator(false, getProjection(), listener, false, false);
		return !hasFailed();
	}

	@Override
	public void update(boolean isIntermediate, DataListener listener) {
		// Uses the filter chain; the constructor sets the layer asynchronous, so this opens the
		// iterator through the updater unless changed later.
		updateIterator(isIntermediate, getProjection(), listener, true, isSynchronous());
	}

	private void updateIterator(boolean isIntermediate, MapProjection p,
								DataListener listener, boolean withFilter, boolean sync) {

		synchronized (lock) {
			int s = p.getScale();

			// The scale range is half-open: with minScale 1000 and maxScale 50000, scale 50000
			// makes the layer inactive and drops its iterator.
			if (s < getMinScale() || s >= getMaxScale()) {
				this.setActive(false);
				this.setFailed(false);
				this.iterator = null;

				return;													
			}

			// True when the current iterator is the filter head, meaning filters were applied when
			// it was built.
			boolean sameFilter = (this.filter == iterator);
			
			boolean validate = true;

			// The existing iterator is kept only when it exists, has not failed, the forced
			// intermediate flag is unchanged, bounds match, the level is 0 and the filter use
			// matches.
			if (this.iterator == null) {
				validate = false;
			} else if(this.hasFailed()) {
				validate = false;
			} else if(isIntermediate != intermediate && forced) {
				validate = false;
			} else {
				int[] newBounds = new int[4];
				this.clipBounds(p, newBounds);
			
				if (newBounds[0] != bounds[0]
					|| newBounds[1] != bounds[1]
					|| newBounds[2] != bounds[2]
					|| newBounds[3] != bounds[3])
					validate = false;
				else {
					int level = this.computeLevel(p);

					if (level != 0)
						validate = false;
				}

                if(validate && this.filter!=null) {
                    // A kept iterator must also match the requested filter use, so a filtered
                    // build is not reused for an unfiltered request or the reverse.
                    if(withFilter!=sameFilter)
                        validate = false;
                }
			}

			// The iterator is how we talk directly to one or more
			// tables of the dataset.
			if (!validate) {
				// Records the mode for this iterator; computeLevel reads it, and later calls
				// compare against it.
				intermediate = isIntermediate;

				this.setActive(true);

				if (dataset == null) {
					try {
						openDataset();
					} catch (RouteException e) {
						this.iterator = null;
						this.setFailed(false);

						log.errorWithCause("Failed to initialize layer " + getName(), e);
						return;
					}
				}

				int currentLevel;
				// Writes straight into the stored bounds so the next call has something to compare
				// with.
				this.clipBounds(p, bounds);

				int[] start = new int[]{bounds[0],bounds[1]};
				int[] stop  = new int[]{bounds[2],bounds[3]};

				try {
					currentLevel = computeLevel(p);

					// Rejects inverted bounds and, below the dataset's top level, spans that
					// exceed 200000 after shifting by the level, e.g. width 1000000 fails at level
					// 2 (250000) but passes at level 3 (125000).
					if (start[0] > stop[0]
						|| start[1] > stop[1]
						|| (currentLevel < dataset.getMaxLevel()
							&& ((stop[0] - start[0]) >> currentLevel) > 200000)
						|| (currentLevel < dataset.getMaxLevel()
							&& ((stop[1] - start[1]) >> currentLevel) > 200000))

						throw new RouteException("Invalid area!");

					// In intermediate mode the dataset is read from cache only; the flag is cleared
					// again after the try block whether or not setup failed.
					if (intermediate)
						dataset.setCacheOnly(true);			

					// The asynchronous path passes the updater, aimed at the caller's listener, so
					// iteration resets reach that listener.
					if (sync)
						this.iterator = dataset.getIterator(className, start, stop, currentLevel);
					else {
						updater.setTarget(listener);

						this.iterator = dataset.openIterator(className, start, stop, currentLevel, updater);
					}

					// If the dataset doesn't contain this level, the iterator should skip drawing!
					this.setFailed(!iterator.reachedLevel(currentLevel));
                    
                    // Filters are attached after the level check, so reachedLevel is asked of the
                    // raw dataset iterator.
                    if(withFilter)
					    iterator = applyFilters(iterator);
				} catch(RouteException e) {
					this.iterator = null;
					this.setFailed(false);

					log.errorWithCause("PrepareIterator", e);
				}

				// Runs after both the success and failure paths, so cache-only mode never outlives
				// this rebuild.
				dataset.setCacheOnly(false);
			}
		}
	}

	/**
	 * Fills b with the viewport and then the projection bounds. When the angle is below 90, it
	 * also intersects b with a box around a center derived from the projection limits over the
	 * dataset scale ratios, sized by the horizon factor.
	 */
	private final void clipBounds(MapProjection p, int[] b) {
		p.getViewport(b);
		p.getBounds(b);

		if (p.getAngle() < 90) {					
			int centerX = (int) (getProjection().getMinX() / dataset.getScaleRatio(0));
			int centerY = (int) (getProjection().getMaxX() / dataset.getScaleRatio(1));

			int dy = (int)((getProjection().getMaxY() / dataset.getScaleRatio(1)) * getHorizonFactor());
			// The half-width is the half-height scaled by the ratio of the projection's min Y to
			// max Y.
			int dx = (int)(((double)dy * getProjection().getMinY()) / getProjection().getMaxY());

			b[0] = Math.max(b[0], centerX - dx);
			b[1] = Math.max(b[1], centerY - dy);
			b[2] = Math.min(b[2], centerX + dx);
			b[3] = Math.min(b[3], centerY + dy);
			
			// A clip that leaves min above max collapses to zero width or height instead of
			// staying inverted.
			if(b[0]>b[2]) b[2] = b[0];
			if(b[1]>b[3]) b[3] = b[1];
		}
	}

	/**
	 * Picks the dataset level for resolution factor times max Y over view height. In forced
	 * intermediate mode the factor grows by 0.5 (1.0 becomes 1.5), and the result is capped by
	 * maxLevel when that is 0 or more, e.g. 7 becomes 5.
	 */
	private final int computeLevel(MapProjection p) {
		int currentLevel;
		double ymax = p.getMaxY();
		double factor = resolutionFactor;

		if (forced) {
			if (intermediate)
				factor += 0.5;
		}

		currentLevel = dataset.levelForResolution(factor * ymax / p.getViewHeight());

		if (maxLevel >= 0 && currentLevel > maxLevel)
			currentLevel = maxLevel;

		return currentLevel;
	}

	/**
	 * Attaches the internal filter(s) to the specified node.
	 * @param src a dataset iterator, not <CODE>null</CODE>
	 * @return Returns the head of the filter chain, never <CODE>null</CODE>.
	 */
	private DatasetIterator applyFilters(DatasetIterator src) throws RouteException {
		// NOTE: assumes that any filter in the method can be a terminating filter
		DelegatingNode f = this.filter;

		// Walks down from the head past delegates that report canSkip, stops at the first node
		// whose delegate is null or not skippable, plugs the source in there, resets the whole
		// chain and returns the head.
		if (f != null) {
			while (f.getDelegate() != null && f.getDelegate().canSkip()) {
				f = (DelegatingNode) f.getDelegate();
			}

			f.setDelegate(src);
			filter.resetAll();
			src = filter;
		}

		return src;
	}

	@Override
	public final boolean isReady() {
		return this.enabled;
	}

	@Override
	public final void reset() {
		DelegatingNode n = null;

		synchronized (lock) {
			// Repeats the walk in applyFilters and clears the delegate found there, so the chain
			// stops referring to the finished iterator.
			if (filter != null) {
                for (n = filter; n.getDelegate() != null && n.getDelegate().canSkip(); n = (DelegatingNode) n.getDelegate()) {
                }
            }
            
            if (n != null) {
                n.setDelegate((DatasetIterator)null);
            }
            
			iterator = null;
		}
	}

	@Override
	public final void draw(CanvasPainter buff) {
		// The iterator is drawn at most once; reset runs even after a RouteException, so the next
		// update must build a new one.
		if(iterator != null) {
			try {
				draw(buff, iterator);
			}
			catch(RouteException e) {
				log.errorWithCause("draw", e);
			}

			reset();
		}
	}
	
	public abstract void draw(CanvasPainter buff, DatasetIterator dgi) throws RouteException;

	/**
	 * Opens the dataset lazily when it is not yet set.
	 */
	public final GeoDataset getDataset() throws RouteException {
		if(dataset == null)
			this.openDataset();

		return dataset;
	}
	
	public final void setForced(boolean set) {
		forced = set;
	}

	public final boolean isForced() {
		return forced;
	}

	protected final boolean isIntermediate() {
		return intermediate;
	}

	/**
	 * Makes the updater send an update event to the listener last given to updateIterator.
	 */
	protected final void refreshUpdater() {
		updater.reset();
	}

	@Override
	public final double getScaleX() {
		// Needs the dataset to be set; no lazy opening happens here.
		return dataset.getScaleRatio(0);
	}

	@Override
	public final double getScaleY() {
		return dataset.getScaleRatio(1);
	}
}
