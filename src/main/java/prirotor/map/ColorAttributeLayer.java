package prirotor.map;

import prirotor.DatasetIterator;
import prirotor.GeoCursor;
import prirotor.IntList;
import prirotor.PointArray;
import prirotor.RouteException;
import prirotor.config.Config;
import prirotor.config.ConfigException;
import prirotor.map.draw.CanvasPainter;
import prirotor.map.render.ColumnBinding;
import prirotor.map.render.LayerException;

/**
 * Fills each feature's path in a color taken from a bound attribute column, or in a single
 * configured color when no column is bound.
 */
public final class ColorAttributeLayer extends DatasetLayer {

	private ColumnBinding columnBinding;
	private boolean blendEnabled;
	private int defaultColor;

	/**
	 * Creates a new instance of ColorAttributeLayer and retrieves associated resource. Dataset is acquired, a selected
	 * dataset class is selected.		
	 * @param conf Layer configuration, not <CODE>null</CODE>
	 * @param dpro A layer provider
	 * @throws ConfigException Configuration error
	 * @throws RouteException Database error
	 * @throws LayerException Layer types does not match, or dataset not found
	 */
	ColorAttributeLayer(Config conf, LayerContext dpro) throws
	ConfigException, RouteException, LayerException {
		super(conf, dpro);

		columnBinding = null;
		blendEnabled = false;
		// Used both as the fill color when there is no attribute binding and as the fallback for
		// unmapped keys and key entries without a value.
		defaultColor = StyleParser.parseColor(conf, "color", 0xFF00FF);
		
		if (conf.hasAttribute("colorAttribute")) {
			columnBinding = new ColumnBinding(new Integer(defaultColor));
			String attr = conf.getString("colorAttribute", null);
			if (columnBinding == null)
				columnBinding = new ColumnBinding(new Integer(defaultColor));
			columnBinding.bindColumn(dataset.getItemByName(className), attr);
		}

		if (conf.hasAttribute("colorAttribute")) {
			// Each child color entry maps one attribute key to a color; a key the binding rejects
			// is turned into a ConfigException, so construction fails.
			Config[] color = conf.getChildren("color");
			if (color != null) {
				for (int i = 0; i < color.length; i++) {
					String key = color[i].getString("key", null);
					Integer value = new Integer(StyleParser.parseColor(color[i], "value", defaultColor));
					try {
						columnBinding.setValueByKey(key, value);
					} catch (RouteException e) {
						throw new ConfigException("Configuration error: " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Draws all features in the iterator onto the specified buffer.
	 * @param buff a bitmap buffer, not <CODE>null</CODE>
	 * @param it an dataset iterator, not <CODE>null</CODE>
	 */
	@Override
	public final void draw(CanvasPainter buff, DatasetIterator it)
	  throws RouteException {
		GeoCursor geo = it.getCursor();
		PointArray coord = new PointArray();
		IntList cnt = new IntList();
		boolean aa = buff.isAntiAlias();
	
		// Blending is switched on per layer for this draw only; the painter's previous setting is
		// put back in the finally block, even when iteration throws.
		buff.setAntiAlias(blendEnabled);

		try {
			synchronized (lock) {
				while (it.advance(geo)) {
					// The bound column yields an Integer per feature, so the cast holds only while
					// every value stored in the binding is an Integer.
					buff.setColor(columnBinding != null?((Integer)columnBinding.getValue(geo)).intValue():defaultColor);
					geo.readPath(coord, cnt);

					if (coord.getCount() != 0) {
						// Only the first part of a multi-part path is copied and filled; points
						// after the first cnt.get(0) coordinates are ignored.
						int c = cnt.get(0);
						PointArray firstPart = new PointArray(2, c);

						for (int i = 0; i < c; i++) {
							firstPart.setX(i, coord.getX(i));
							firstPart.setY(i, coord.getY(i));
						}

						// The projection transforms a fresh copy, so coord can be refilled by
						// readPath for the next feature.
						getProjection().transform(firstPart);
						buff.fillPolyline(firstPart);
					}
				}
			} // sync
		} finally {
			buff.setAntiAlias(aa);
		}
	}
}
