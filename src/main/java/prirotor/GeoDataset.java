/*
 * Holds one opened map dataset: it checks a file header, builds a root cluster (a RegionNode when
 * the remote flag is set, a SimpleTile otherwise), reads the class schema into itemTable and
 * answers box queries with iterators. Opening spans threads: finishOpen asks the tile loader for
 * the root and blocks on lock until open or markFailed moves openState off 1 and notifies.
 * loadSchema reads through root and picks depths by its kind, so it needs root in place. Queries
 * go through openIterator, which visits and scores the root's clusters and trims the shared cache
 * budget; getIterator repeats it until the wanted level is reached.
 */
package prirotor;

import com.app.logging.Logger;
import prirotor.config.DataListener;
import prirotor.config.ObjectList;
import prirotor.a.BitReader;
import prirotor.a.BlockReader;
import prirotor.placeholder.Placeholder;

import java.io.IOException;
import java.util.Hashtable;

public final class GeoDataset {
	private static final Logger log = Logger.forTag("prirotor.GeoDataset");
	/**
	 * Mean of the scale ratios over sampleCount, set at the end of open; levelForResolution
	 * divides by it.
	 */
	private double mScale;
	private ResourceLoader owner;
	/**
	 * Set under the instance monitor; flushPendingCluster attaches it as the root's child 0 during
	 * the next openIterator of a dynamic-data dataset.
	 */
	private Cluster pendingCluster;
	private short formatVersion;
	private short formatRevision;
	private String subsetName;
	private Cluster root;
	/**
	 * Defaults for local datasets; for a RegionNode root loadSchema replaces them by looked-up
	 * codes, or 32767 when the class is absent.
	 */
	private short coordSystemId = 44;
	private short metaDataId = 41;
	private final Object lock = new Object();
	/**
	 * getItem looks up non-negative type codes by position here, and loadSchema appends exactly
	 * one entry per schema row, in row order.
	 */
	final ObjectList itemTable = new ObjectList();
	/**
	 * Passed to the root's sortAndScore on each openIterator call.
	 */
	private int waitLimit = 20;
	private boolean lazyLoad = true;
	/**
	 * 0 = open; 1 = waiting for the root; 2 = failed
	 */
	private short openState = 1;
	private String errorMessage = "";
	/**
	 * When true, openIterator treats every query as complete and skips the root's visit.
	 */
	private boolean forceLoad = false;
	private int detailLevel = 0;
	private int maxDepth = 0;
	private int sampleCount = 2;
	/**
	 * Together with scaleDenominators, one ratio per sample; both arrays need at least sampleCount
	 * entries, since open and getScaleRatio index them up to that count.
	 */
	private int[] scaleNumerators = new int[] { 1, 1 };
	private int[] scaleDenominators = new int[] { 200000, 200000 };
	private boolean closed = false;
	private byte dataKind = 3;
	short subtileInfoId = 24;
	short datasetInfoId = 47;
	short datasetInfoItemId = 0;
	/**
	 * Bytes added to the budget's max size by setReservedBytes; close takes them back out.
	 */
	private int reservedBytes = 0;
	private final Source tileLoader;
	private final String name;
	private int capabilityFlags;
	private final ClusterCache budget;
	/**
	 * Static and shared by all datasets: loadSchema stores classes of local datasets here by name
	 * so later datasets reuse the same descriptors.
	 */
	private static Hashtable registry;

	/**
	 * Throws unless initialize has already created the shared registry.
	 */
	protected GeoDataset(String name, Source tileLoader, ClusterCache budget) {
		if (registry == null) {
			throw new RuntimeException("GeoDataset not initialized - make sure GeoDatabase.init() is called before using GeoDataset.");
		} else {
			this.tileLoader = tileLoader;
			this.name = name;
			this.capabilityFlags = 0;
			this.budget = budget;
		}
	}

	/**
	 * Initialize registry - this has to be initialized from the GeoDatabase init function
	 */
	static void initialize() {
		registry = new Hashtable();
	}

	/**
	 * Get name of dataset
	 * @return name
	 */
	public final String getName() {
		return this.name;
	}

	public final ResourceLoader getOwner() {
		return this.owner;
	}

	final Cluster getRoot() {
		return this.root;
	}

	final GeoCursor createCursor() {
		// Remote datasets get a PointList cursor, local ones a CellSolver.
		return this.isRemote() ? new PointList() : new CellSolver();
	}

	final void markFailed(String message) {
		// Changes state under lock and notifies, so a thread blocked in waitForRoot wakes and
		// returns 2.
		synchronized (this.lock) {
			this.openState = 2;
			this.errorMessage = message;
			this.lock.notifyAll();
		}
	}

	/**
	 * Reads and checks the 12-byte header, loads the root cluster from the same source, computes
	 * mScale and sets state 0; a header or root failure is reported through markFailed and returns
	 * early. The finally block always notifies waiters under lock, which also makes the state
	 * written here visible to them.
	 */
	final void open(BlockReader source) {
		try {
			try {
				BitReader header = new BitReader();
				// 12 bytes hold exactly the fields read below: 32 + 32 + 16 + 16 bits.
				source.read(header, 12);
				// magic number of a RAVE file
				int magic = header.readBits(32);
				if (magic != 1702257010) {
					throw new RouteException("Not a valid RAVE file!");
				}

				this.capabilityFlags = header.readBits(32);
				this.formatVersion = (short) header.readBits(16);
				this.formatRevision = (short) header.readBits(16);
				// odd versions above 1 are checked as the even version below them
				boolean odd = this.formatVersion > 1 && this.formatVersion / 2 * 2 != this.formatVersion;
				int version = this.formatVersion;
				if (odd) {
					--version;
				}

				// Example: version 3 becomes 2 and version 5 becomes 4, both accepted; 6 stays 6
				// and is rejected, as is 0 or a negative revision.
				if (version <= 0 || version > 4 || this.formatRevision < 0) {
					throw new RouteException("Can not read this dataset version! Please upgrade to a newer version of the PriroTor Reader component.");
				}
			} catch (RouteException ex) {
				this.markFailed(ex.getMessage());
				return;
			}

			// An existing root is reused, so only the first open creates one.
			if (this.root == null) {
				this.root = this.isRemote() ? RegionNode.create(this) : SimpleTile.create(this);
			}

			try {
				this.root.load(this, source);
			} catch (RouteException ex) {
				log.error("root cluster setup failed: " + ex.getMessage());
				this.markFailed(ex.getMessage());
				return;
			}

			// With the default two samples of 1/200000 each, mScale comes out as 0.000005.
			double sum = 0.0D;

			for (int sample = 0; sample < this.sampleCount; ++sample) {
				sum += this.getScaleRatio(sample);
			}

			this.mScale = sum / (double) this.sampleCount;
			this.openState = 0;
		} finally {
			synchronized (this.lock) {
				// A load that threw leaves state 1; it is marked failed so waitForRoot stops waiting.
				if (this.openState == 1) {
					this.openState = 2;
				}
				this.lock.notifyAll();
			}
		}

	}

	final void finishOpen() {
		// Any state other than 0, including 1 left by an interrupted wait, ends in
		// IllegalArgumentException.
		if (this.waitForRoot() != 0) {
			log.error("Can not open dataset " + this.name + ". " + this.errorMessage);
			throw new IllegalArgumentException("Can not open dataset " + this.name + ". " + this.errorMessage);
		} else {
			// Local roots build their edges now; for other roots lazy loading is switched off,
			// which openIterator reads when choosing itemLevel.
			if (this.root instanceof SimpleTile) {
				((SimpleTile) this.root).buildEdges();
			} else {
				this.lazyLoad = false;
			}

		}
	}

	private int waitForRoot() {
		synchronized (this.lock) {
			// State 1 is set and the root requested while lock is held, so a notify from the
			// loading side cannot come before wait starts.
			this.openState = 1;
			this.tileLoader.requestRoot(this);
			while (this.openState == 1) {
				try {
					this.lock.wait();
				} catch (InterruptedException e) {
					log.errorWithCause("Interrupted while waiting for tileLoader.getRoot()", e);
					break;
				}
			}

			// Returns 0 when opened, 2 when failed, or 1 if the wait was interrupted.
			return this.openState;
		}
	}

	public final TypeDescriptor getItem(short code) {
		TypeDescriptor item;
		// Non-negative codes index the schema table; negative codes name built-in field types, and
		// an unknown negative code throws IndexOutOfBoundsException.
		if (code >= 0) {
			item = (TypeDescriptor) this.itemTable.get(code);
		} else {
			item = FieldTypes.fromCode(code);
			if (item == null) {
				throw new IndexOutOfBoundsException();
			}
		}
		return item;
	}

	/**
	 * Searches the schema, then the built-in types, and throws IllegalArgumentException naming the
	 * class when neither has it.
	 */
	public final TypeDescriptor getItemByName(String className) {
		TypeDescriptor item = this.findItem(className);
		if (item == null) {
			throw new IllegalArgumentException(className);
		} else {
			return item;
		}
	}

	private short getItemId(String className) throws RouteException {
		TypeDescriptor item;
		if ((item = this.getItemByName(className)) == null) {
			throw new RouteException("Unknown class name " + className);
		} else {
			return item.getTypeCode();
		}
	}

	/**
	 * Builds one descriptor per schema row, then assigns geometry depths: fixed codes for a
	 * SimpleTile root, and for a RegionNode root the depth of the first Coord2, Coord2Path or
	 * Coord2Ring member. Rows are read with newCursor(index + 1, column): column 0 holds the name,
	 * 2 the parent code, 3 the members and 8 the constants.
	 */
	final void loadSchema(ValueStore store) throws RouteException {
		for (int index = 0; index < store.countFirst(); ++index) {
			DataCursor nameCursor = store.newCursor(index + 1, 0, this.root);
			String className = nameCursor.getString();
			TypeDescriptor item = null;
			boolean shared = false;
			int member;
			DataCursor members;
			int memberCount;
			short memberType;
			// the first classes of local datasets are shared between datasets
			if (index <= 47 && this.root instanceof SimpleTile) {
				// Only rows 0 to 47 of a local dataset may reuse a registry entry.
				shared = true;
				item = (TypeDescriptor) registry.get(className);
				// For the dataset-info and metadata classes a cached entry is kept only when the
				// count of members it reports through nextIndex matches the stored member list;
				// otherwise the class is rebuilt below.
				if (item != null && (index == this.datasetInfoId || index == this.metaDataId)) {
					members = store.newCursor(index + 1, 3, this.root);
					memberCount = members.getLength();
					int knownCount = 0;

					for (memberType = 0; memberType != 32767; ++knownCount) {
						memberType = item.nextIndex(memberType);
					}

					if (memberCount != knownCount) {
						item = null;
					}
				}

				if (item != null) {
					this.itemTable.add(item);
				}
			}

			// A fresh descriptor keeps the row index as its type code, which is what getItem
			// relies on.
			if (item == null) {
				item = new TypeDescriptor(className, (short) index);
				this.itemTable.add(item);
				short parentType;
				// A parent code of 0 means no parent; otherwise the parent's members are inherited
				// first, so it has to come from an earlier row.
				if ((parentType = store.newCursor(index + 1, 2, this.root).getShort()) != 0) {
					item.inheritFrom(this.getItem(parentType));
				}

				members = store.newCursor(index + 1, 3, this.root);
				memberCount = members.getLength();

				DataCursor memberCursor;
				for (member = 0; member < memberCount; ++member) {
					memberCursor = members.getChild(member);
					// Each member record holds its name at sibling 0, its type code at 2 and its
					// kind at 3; kind 1 marks an array member.
					byte kind = memberCursor.getSibling(3).getByte();
					String memberName = memberCursor.getSibling(0).getString();
					memberType = memberCursor.getSibling(2).getShort();
					if (this.formatVersion == 5) {
						memberType ^= 339;
					}

					TypeDescriptor memberItem = this.getItem(memberType);
					if (kind == 1) {
						if (memberItem.getTypeCode() == -15) {
							item.addNamedMember(memberName, FieldTypes.fromCode((short) -25));
						} else {
							item.addArrayMember(memberName, memberItem);
						}
					} else {
						item.addNamedMember(memberName, memberItem);
					}
				}

				memberCursor = store.newCursor(index + 1, 8, this.root);
				member = memberCursor.getLength();

				for (int constant = 0; constant < member; ++constant) {
					item.addConstant(memberCursor.getChild(constant).getString());
				}

				// A rebuilt shared class replaces the registry entry, so later datasets reuse it.
				if (shared) {
					registry.put(className, item);
				}
			}
		}

		store.release();
		// Depths 1 to 6 are the cases ProximityFilter tests: 1 and 4 points, 2 and 5 lines, 3 area
		// rings, 6 multi-ring areas. Types 7, 8 and 10 are tried in that order, so a type
		// descending from more than one gets the first depth that matches.
		if (this.root instanceof SimpleTile) {
			this.getItem((short) 1).setDepth((short) 1);
			this.getItem((short) 3).setDepth((short) 2);
			this.getItem((short) 6).setDepth((short) 3);

			for (int index = 7; index < this.itemTable.size(); ++index) {
				if (((TypeDescriptor) this.itemTable.get(index)).isSubtypeOf((short) 7)) {
					((TypeDescriptor) this.itemTable.get(index)).setDepth((short) 4);
				} else if (((TypeDescriptor) this.itemTable.get(index)).isSubtypeOf((short) 8)) {
					((TypeDescriptor) this.itemTable.get(index)).setDepth((short) 5);
				} else if (((TypeDescriptor) this.itemTable.get(index)).isSubtypeOf((short) 10)) {
					((TypeDescriptor) this.itemTable.get(index)).setDepth((short) 6);
				}
			}
		} else if (this.root instanceof RegionNode) {
			// A schema without DatasetInfoItem throws IllegalArgumentException from getItemByName;
			// without DatasetInfo, datasetInfoId falls back to the DatasetInfoItem code.
			this.datasetInfoItemId = this.getItemId("DatasetInfoItem");
			TypeDescriptor found = this.findItem("CoordinateSystem");
			this.coordSystemId = found == null ? 32767 : found.getTypeCode();
			found = this.findItem("MetaData");
			this.metaDataId = found == null ? 32767 : found.getTypeCode();
			found = this.findItem("DatasetInfo");
			this.datasetInfoId = found == null ? this.datasetInfoItemId : found.getTypeCode();
			found = this.findItem("SubtileInfo");
			if (found != null) {
				this.subtileInfoId = found.getTypeCode();
			}

			// 32767 means the class is absent; memberIndex also stops at 32767.
			short coordType = 32767;
			short pathType = 32767;
			short ringType = 32767;
			int count = this.itemTable.size();

			int index;
			for (index = 0; index < count; ++index) {
				TypeDescriptor candidate = (TypeDescriptor) this.itemTable.get(index);
				if (candidate.getName().equals("Coord2")) {
					coordType = candidate.getTypeCode();
				} else if (candidate.getName().equals("Coord2Path")) {
					pathType = candidate.getTypeCode();
				} else if (candidate.getName().equals("Coord2Ring")) {
					ringType = candidate.getTypeCode();
				}
			}

			count = this.itemTable.size();

			// the first geometry member decides the depth of each class
			for (index = 0; index < count; ++index) {
				TypeDescriptor candidate = (TypeDescriptor) this.itemTable.get(index);

				// The first member of a listed geometry type sets depth 7, 8 or 9 and records that
				// member's index; a class with none keeps its depth.
				for (short memberIndex = 0; memberIndex != 32767; memberIndex = candidate.nextIndex(memberIndex)) {
					short typeCode;
					if ((typeCode = candidate.getMemberType(memberIndex).getTypeCode()) == coordType) {
						candidate.setDepth((short) 7);
						candidate.setIndex(memberIndex);
						break;
					}

					if (typeCode == pathType) {
						candidate.setDepth((short) 8);
						candidate.setIndex(memberIndex);
						break;
					}

					if (typeCode == ringType) {
						candidate.setDepth((short) 9);
						candidate.setIndex(memberIndex);
						break;
					}
				}
			}
		}

	}

	final boolean isSparse() {
		// Bit 16 of the header flags; isRemote tests bit 25 and hasDynamicData bit 26.
		return (this.capabilityFlags & 65536) != 0;
	}

	public final boolean isRemote() {
		return (this.capabilityFlags & 33554432) != 0;
	}

	private boolean hasDynamicData() {
		return (this.capabilityFlags & 67108864) != 0;
	}

	public final void loadDynamicData(String[] names, String[] values, Object context, DataListener listener) throws RouteException {
		// Needs both the header flag and support from the tile loader.
		if (!this.hasDynamicData() || !this.tileLoader.supportsDynamicData()) {
			throw new RouteException("Loading dynamic data only possible for remote datasets made for dynamic data, " + this.name);
		} else {
			// Drops the root's child 0 before the new request; flushPendingCluster later attaches
			// a pending cluster at that slot.
			Cluster first = this.root.childAt((short) 0);
			if (first != null) {
				this.root.removeChild(first);
			}

			this.tileLoader.requestDynamicData(this, names, values, context, listener);
		}
	}

	final synchronized void setPendingCluster(Cluster c) {
		this.pendingCluster = c;
	}

	private synchronized void flushPendingCluster() {
		if (this.pendingCluster != null) {
			((RegionNode) this.root).attachChild(this.pendingCluster, 0, null);
			this.pendingCluster = null;
		}

	}

	public final int getDetailLevel() {
		return this.detailLevel;
	}

	final short getNextItemId() {
		return (short) (this.datasetInfoId + 1);
	}

	/**
	 * Replaces the arrays open averages over, so it has to run before open for mScale to use them.
	 */
	final void configure(int sampleCount, int maxDepth, int[] numerators, int[] denominators, String subsetName, int detailLevel) {
		this.subsetName = subsetName;
		this.sampleCount = sampleCount;
		this.maxDepth = maxDepth;
		this.scaleNumerators = numerators;
		this.scaleDenominators = denominators;
		this.detailLevel = detailLevel;
	}

	public static void checkCharset(Placeholder target, String first, String second, String text) {
		try {
			if (false) {
				throw (IOException) null;
			}
			text.getBytes();
		} catch (IOException e) {
		}

	}

	/**
	 * Linear scan that skips empty slots and falls back to the built-in types by name; returns
	 * null when neither matches.
	 */
	private TypeDescriptor findItem(String className) {
		for (int index = 0; index < this.itemTable.size(); ++index) {
			if (this.itemTable.get(index) != null && ((TypeDescriptor) this.itemTable.get(index)).getName().equals(className)) {
				return (TypeDescriptor) this.itemTable.get(index);
			}
		}

		return FieldTypes.fromName(className);
	}

	final int getLevelCount() {
		return this.maxDepth;
	}

	public final int getSampleCount() {
		return this.sampleCount;
	}

	/**
	 * Polls openIterator, reusing one IterationState, until the iterator reaches the level, the
	 * dataset closes or no new items arrive for more than 20000 ms of sleeping.
	 */
	public final DatasetIterator getIterator(String className, int[] min, int[] max, int level) throws RouteException {
		IterationState state = new IterationState();
		int sleepMillis = 5;
		int lastCount = 0;
		int waited = 0;

		while (true) {
			DatasetIterator iterator = this.openIterator(className, min, max, level, state);
			if (iterator.reachedLevel(level)) {
				return iterator;
			}

			// the waiting time is reset whenever more items have arrived
			int count = ((ConstantSource) iterator).getItems().size();
			if (count > lastCount) {
				waited = 0;
			} else {
				count = lastCount;
			}

			if (waited > 20000) {
				throw new RouteException("Timeout in getIterator (level=" + iterator.getLevel() + ")");
			}

			if (this.closed) {
				throw new RouteException("Dataset closed");
			}

			try {
				Thread.sleep((long) sleepMillis);
				waited += sleepMillis;
				// Sleep starts at 5 ms and grows once the wait exceeds 50: after sleeps of 5 and
				// 10 ms each time, waited reaches 55 and every later sleep is 50 ms. An
				// interrupted sleep adds nothing to waited.
				sleepMillis = waited > 50 ? 50 : sleepMillis;
				lastCount = count;
			} catch (Exception e) {
				lastCount = count;
			}
		}
	}

	/**
	 * Returns a ConstantSource over the clusters found for the box; its level is never below the
	 * requested one.
	 */
	public final DatasetIterator openIterator(String className, int[] min, int[] max, int level, IterationState state) throws RouteException {
		// An unknown class name throws here, before any loading starts.
		short typeCode = this.getItemId(className);
		if (state == null) {
			state = new IterationState();
		}

		// A local dataset that is no longer lazy uses maxDepth; otherwise the class's offset
		// bounds the query level.
		int itemLevel = !this.lazyLoad && !this.isRemote() ? this.maxDepth : ((TypeDescriptor) this.itemTable.get(typeCode)).getOffset();
		// Remote queries are clamped: asking for level 5 with itemLevel 3 queries level 3.
		int queryLevel = this.isRemote() && level > itemLevel ? itemLevel : level;
		// The root's visit runs only when neither forced loading nor dynamic data already count
		// the query as complete.
		boolean complete = this.forceLoad || this.hasDynamicData() || ((RegionNode) this.root).visit(queryLevel, min, max, state);
		if (this.hasDynamicData()) {
			this.flushPendingCluster();
		}

		ObjectList found = new ObjectList();
		int[] status = new int[1];
		// A box outside the root's ranges skips scoring and keeps queryLevel.
		boolean overlaps = EdgeUtil.isBoxOverlap(min, max, ((RegionNode) this.root).getRangeX(), ((RegionNode) this.root).getRangeY());
		int resultLevel;
		if (queryLevel <= itemLevel && overlaps) {
			// Cache count before scoring, so only entries added by this call are used to size the
			// trim.
			int countBefore = this.budget.getCount();
			((RegionNode) this.root).sortAndScore(found, queryLevel, min, max, this.waitLimit, this.budget, status);
			// The first found cluster's tile level is used unless nothing was found, or the
			// dataset is remote and the visit reported completion.
			if (found.size() != 0 && (!complete || !this.isRemote())) {
				resultLevel = ((RegionNode) found.get(0)).getTileLevel();
			} else {
				resultLevel = level;
			}

			if (!this.hasDynamicData()) {
				// A status of 100 from sortAndScore also marks the query complete.
				complete |= status[0] == 100;
				// Example: resultLevel 3 and queryLevel 1 give 4 * 1.2 = 4.8, so 10 new entries
				// trim the cache to 48.
				float growth = (float) (1 << resultLevel - queryLevel) * 1.2F;
				this.budget.trimToSize((int) (growth * (float) (this.budget.getCount() - countBefore)));
			}
		} else {
			resultLevel = queryLevel;
		}

		int finalLevel = resultLevel < level ? level : resultLevel;
		return new ConstantSource(found, typeCode, finalLevel, this, min, max, complete, this.lazyLoad);
	}

	public final double getScaleRatio(int sample) {
		return (double) this.scaleNumerators[sample] / (double) this.scaleDenominators[sample];
	}

	/**
	 * Returns the smallest level at which the ratio shifted right is at most 1: resolution 0.00004
	 * over mScale 0.000005 gives 8, and 8, 4, 2, 1 give level 3. The cap of 32 stops before the
	 * shift count wraps.
	 */
	public final int levelForResolution(double resolution) {
		int ratio = (int) (resolution / this.mScale);
		int level = 0;

		while (level < 32 && ratio >> level > 1) {
			++level;
		}

		return level;
	}

	public final int getMaxLevel() {
		return this.maxDepth;
	}

	public final void setCacheOnly(boolean cacheOnly) {
		this.forceLoad = cacheOnly;
	}

	public final void close() {
		// Gives back the reserved bytes, evicts this dataset's clusters from the shared cache, and
		// sets closed so a getIterator loop in progress throws; setOwner has to have run, since
		// owner is dereferenced.
		if (this.reservedBytes > 0) {
			this.budget.setMaxSize(this.budget.getMaxSize() - this.reservedBytes);
		}

		this.budget.evictFor(this);
		this.closed = true;
		this.owner.unregister(this);
	}

	final void setOwner(ResourceLoader owner) {
		this.owner = owner;
	}

	/**
	 * Called when a tile of this dataset has arrived; wakes threads waiting on the dataset.
	 */
	final void tileLoaded() {
		synchronized (this.lock) {
			this.lock.notifyAll();
		}
	}

	final Source getTileLoader() {
		return this.tileLoader;
	}

	final ClusterCache getBudget() {
		return this.budget;
	}

	public final void setTimeout(int timeout) {
		this.waitLimit = 40;
	}

	public final void updateLazyLoad(boolean lazy) {
		this.lazyLoad = !this.isRemote();
	}

	public final byte getDataKind() {
		return this.dataKind;
	}

	public final void setReservedBytes(int bytes) {
		// Only the difference is applied: going from 100 to 300 reserved bytes raises the max by
		// 200.
		this.budget.setMaxSize(this.budget.getMaxSize() + bytes - this.reservedBytes);
		this.reservedBytes = bytes;
	}
}
