package com.meldetec.rutando.jg.content2;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.StringPool;
import com.meldetec.library.extensions.Utils;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.map.MapLayer;
import com.meldetec.library.extensions.map.items.grouping.IntervalMarker;
import com.meldetec.library.extensions.map.render.RouteRenderer;
import com.meldetec.library.extensions.map.render.TextureCache;
import com.meldetec.library.extensions.map.tile.OverlayGroup;
import com.meldetec.library.extensions.map.tile.TileOverlay;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.library.extensions.texture.AtlasWriter;
import com.meldetec.library.extensions.texture.Texture;
import com.meldetec.library.extensions.texture.TextureAtlas;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;
import com.meldetec.rutando.jg.media.PoiRecord;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;
import com.meldetec.rutando.jg.resource.ResourceKey;
import com.meldetec.rutando.jg.resource.XmlResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Maneja el acceso a la base de datos de una guía y crea las capas correspondientes.
 */
public class MapGuide 
{
	/**
	 * Escala de referencia de los bitmaps asociados a los símbolos. 
	 */
	static public float referenceScale;

	/**
	 * Escala del dispositivo
	 */
	static public float pixelScale;

	/**
	 * A static nested class holds no implicit reference to a MapGuide. The guide is taken from the
	 * first execute argument.
	 */
	private static class GuideLoadTask extends AsyncTask<MapGuide, Integer, Boolean> {

		private MapGuide guide;

		private boolean failAndClose() {
			if(guide != null) {
				guide.dataDatabase.closeConnection();
			}
			return false;
		}
		
		@Override
		protected Boolean doInBackground(MapGuide ... target) {
			this.guide = target[0];

			if(guide.dataDatabase != null && guide.dataDatabase.open()) {
				guide.extraLayer = guide.dataDatabase.getMetadata();
			}
			else {
				return false;
			}

			if(isCancelled()) return failAndClose();

			//Capa con PuntosInfo
			publishProgress(128);
			guide.poiOverlay = guide.loadLayer(guide.dataDatabase.fileInResourceFolder("poimap"), 
					"SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM pois ) ORDER BY id", this);

			if(guide.poiOverlay == null || isCancelled()) {
				return failAndClose();
			}

			guide.loadPois(guide.dataDatabase.query(MapGuide.buildPoiListQuery()));

			if(isCancelled()) return failAndClose();

			guide.loadIcons(guide.dataDatabase.query("SELECT id, image_res FROM iconos"));
			if(isCancelled()) return failAndClose();

			guide.loadPoiData();
			if(isCancelled()) return failAndClose();

			if(guide.dataDatabase.tableExistsInMain("pois_grupos")) {
				guide.loadGroups(guide.dataDatabase.query("SELECT * FROM pois_grupos ORDER BY id"));
				guide.assignGroups(0);
				guide.assignGroups(1);
				guide.assignGroups(2);
				if(isCancelled()) return failAndClose();
			}		
			if(guide.dataDatabase.tableExistsInMain("pois_combos")) {
				guide.loadCombos(guide.dataDatabase.query("SELECT * FROM pois_combos ORDER BY combo_id, orden"));
				guide.applyCombos();
				if(isCancelled()) return failAndClose();
			}
			publishProgress(2);

			//Si hay varias referencias de mapa, usar la marcada con mapRef.default == 1
			if(guide.dataDatabase.hasColumn("mapRef", "default")) {
				CursorReader reader = guide.dataDatabase.query("SELECT * FROM mapRef");
				// With several map references only the row with default = 1 is used. If none has
				// it, mapReference stays null.
				if(reader.getCount() > 1) {
					reader.close();
					reader = guide.dataDatabase.query("SELECT * FROM mapRef where [default] = 1");
				}

				guide.loadMapRef(reader);
			}


			if(isCancelled()) return failAndClose();

			publishProgress(64);
			if(guide.dataDatabase.tableExistsInMain("accesos")) {
				guide.loadAccesses(guide.dataDatabase.query("SELECT * FROM accesos ORDER BY id"));
				if(isCancelled()) return failAndClose();
			}

			publishProgress(16);
			if(guide.dataDatabase.tableExistsInMain("sendas")) {
				guide.loadPaths(guide.dataDatabase.query("SELECT * FROM sendas ORDER BY id"));
				if(isCancelled()) return failAndClose();
			}
			else {
				// Without a paths table, empty containers are created so that bit 8 still has a
				// layer to report and defaultPathId gives no track.
				guide.markerLayer = new OverlayGroup(null);

				guide.paths        = new SparseArray<Track>(0);
				guide.defaultPathId = -1;
			}


			publishProgress(8);
			//Añadir capa de simbolos de fondo
			if(!guide.dataDatabase.tableExistsInMain("obj_carto")) {
				guide.symbolLayer = null;
				publishProgress(4);
				guide.dataDatabase.closeConnection();
				return !isCancelled();
			}
			
			String iconSql = "SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM obj_carto ) ORDER BY id";
			guide.iconOverlay = guide.loadLayer(guide.dataDatabase.fileInResourceFolder("cartomap"), iconSql, this);
			if(guide.iconOverlay == null || isCancelled()) {
				return failAndClose();
			}

			guide.loadSymbols(guide.dataDatabase.query("SELECT * FROM obj_carto ORDER BY icono"));
			if(isCancelled()) return failAndClose();
			publishProgress(4);
			
			guide.dataDatabase.closeConnection();
			return !isCancelled();
		}

		@Override
		protected void onCancelled(Boolean result) {
			// Only the task still registered on the guide clears itself. Clearing loadTask before
			// close is required, or close would try to cancel again and return early.
			if(guide != null && guide.loadTask == this) {
				guide.loadTask = null;
				guide.close();
			}
			
		}
		
		@Override
		protected void onProgressUpdate(Integer ... progress) {
			// Each progress value is a single loadedFlags bit. A bit already set is ignored, so
			// listeners are notified at most once per layer.
			if(guide != null && (guide.loadedFlags & progress[0].intValue()) == 0) {
				guide.loadedFlags |= progress[0].intValue();
				guide.notifyListeners(progress[0].intValue());
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Bit 1 is set whatever the result was. After this, startLoad will not start another
			// load for this guide.
			if(guide != null && guide.loadTask == this) {
				guide.loadTask = null;
				guide.loadedFlags |= 1;
				guide.notifyListeners(1);
			}
		}
	}

	private ArrayList<MapEventListener> listeners = new ArrayList<MapEventListener>();

	//Indentificador de la guia en la base de datos del origen de datos
	private final int guideId;

	private boolean defaultProfile;
	private boolean showProfile;
	private float zMin;
	private float zMax;
	//Posicion del centro del mapa y altitud
	private Point origin;
	private double zOrigin;
	private String baseName;
	private ArrayList<MapLayer> areas;
	private ArrayList<MapLayer> visibleAreas;

	//Conexion a base de datos de material
	private JGDatabase dataDatabase;

	//Conexion a base de datos de mapa: puede ser null
	private JGDatabase mapDatabase;

	//Identificador del mapa
	private int mapId;

	//Información multimedia
	private TextureAtlas iconOverlay;
	private TileOverlay symbolLayer;
	private TextureAtlas poiOverlay;
	private HashMap<String, Poi> pois;
	private TileOverlay poiLayer;
	private OverlayGroup markerLayer;

	//Iconos de los puntos: referencias de imagenes
	private HashMap<String, IconResource> icons;
	private ArrayList<Step> poiGroups;
	//Combos de puntos
	private HashMap<String, LevelItem> comboItems;
	private HashMap<String, Section> combos;

	//Entradas
	private SparseArray<SearchEntry> accesses;

	//Referencia de mapa
	private RouteEntry mapReference;

	private TextureAtlas panoramaLayer;

	//Elementos de metadata
	private ParamMap extraLayer;

	//Trazados de sendas
	private SparseArray<Track> paths;
	//Idenificador de la senda por defecto 
	private int defaultPathId;

	//Textos específicos del guia
	private HashMap<String, String> resourceMap;

	//Tipo de mapa
	private int mapType;

	//Servicios disponibles
	private int servicesMode;
	//Capas ya cargadas: 1 carga completa, 2 PDI, 4 simbolos, 8 sendas, 16 apertura,
	//32 panograma, 64 referencia de mapa, 128 metadata
	private int loadedFlags;

	//Filtros por idioma, variante, etc... a nivel de paquete
	private PackageRegistry languageFilter;

	private GuideLoadTask loadTask;

	/**
	 * Crea un objeto sin cargar datos todavía
	 * @param guideId	Identificador de la guia en la base de datos
	 */
	public MapGuide(int guideId) {
		this.guideId = guideId;

		//Inicializar todas las referencias a null. 
		//La llamada a close puede ser durante la carga
		symbolLayer  = null;

		poiLayer     = null;
		poiOverlay   = null;
		iconOverlay  = null;
		pois         = null;
		poiGroups    = null;
		comboItems   = null;
		combos       = null;
		accesses     = null;

		mapReference = null;
		loadedFlags  = 0;
		servicesMode = 0;

		//Necesitamos el basename para conocer la referencia a la base de datos del mapa
		JGDatabaseManager manager = JGDatabaseManager.getInstance();
		JGDatabase openDb = manager.getDatabase(0);

		// If the main database cannot be opened, the constructor returns early. dataDatabase then
		// stays null, and a later load returns false at once.
		if(!openDb.open()) { //Invalidar la guia: no se podra leer el basename
			return;
		}

		CursorReader reader = openDb.query(MapGuide.buildGuideQuery(this.guideId));

		if(reader.moveToNext()) {			
			mapType = reader.getInt("tipo");
			mapId   = reader.getInt("map");

			baseName = reader.getString("base");

			defaultProfile = reader.getBoolean("defaultPerfil");
			showProfile    = reader.getBoolean("showPerfil");
			zMin           = reader.getFloat("zMin");
			zMax           = reader.getFloat("zMax");
			origin = new Point(reader.getDouble("xOrig"), reader.getDouble("yOrig"));
			zOrigin        = reader.getFloat("zOrig");

			//Para visualizar areas en el mapa, con la escala de referencia
			areas            = (mapId >= 0) ? MapLayer.parse(reader.getString("area"), referenceScale) : null;
			if(areas != null && areas.size() > 0) {
				this.visibleAreas = new ArrayList<MapLayer>(areas.size());
				for(MapLayer area : areas) {
					if(area.isClip()) {
						this.visibleAreas.add(area);
					}
				}

				//Usar el centro de la primera area si las coordenadas son -1,-1
				if(this.visibleAreas.size() > 0 &&
						Math.abs(this.origin.x + 1.0) < 0.0001 && Math.abs(this.origin.y + 1.0) < 0.0001) {
					this.origin = this.visibleAreas.get(0).getCenter(); 
				}
			}
			else {
				this.visibleAreas = null; //Sin areas
			}

			//Actualizar tiempo de acceso
			ContentValues values = new ContentValues(1);
			// Stored as seconds with a fraction, e.g. 1,500,000,000,123 ms becomes
			// 1,500,000,000.123.
			double seconds = new Date().getTime()*0.001;
			values.put("lastAccess", Double.valueOf(seconds));
			openDb.updateRows("Guias", values,"id_guia = " + this.guideId);
		}

		reader.close();
		openDb.closeConnection();

		//Abrir la base de datos de la cartografía para consultas de apoyo.
		if (this.mapType == 1) {
			this.mapDatabase = (mapId >= 0) ? manager.openDatabase(8, this.mapId, null) : null;
		}

		SettingsManager settingsManager = SettingsManager.getInstance();
		// The setting is the default. A services value in row 1 of modes overrides it when
		// present.
		this.servicesMode = settingsManager.getInt("services_mode_map", 0);

		//Abrir la base de datos de la guia
		this.dataDatabase    = manager.openDatabase(7, guideId, manager.getResourcePath(7, baseName));

		if(this.dataDatabase.open()) {
			languageFilter = new PackageRegistry(dataDatabase, null);
			CursorReader nameReader = dataDatabase.query("SELECT code, id_lang FROM languages order by id_lang");

			//Cargar textos específicos de idioma
			//La tabla languages puede estar vacía
			if(nameReader.hasRows()) {
				List<String> suffixes = new ArrayList<String>(nameReader.getCount());

				while (nameReader.moveToNext()) {
					//Aplicar filtrado de variantes
					if(this.languageFilter.isAllowed(nameReader.getStringAt(1), 0)) {
						suffixes.add(nameReader.getStringAt(0));
					}
				}

				JGTextManager textManager = JGTextManager.getInstance();
				suffixes = textManager.stripPrefixes(suffixes);

				String setName = textManager.selectSuffixLanguage(suffixes);

				if(setName != null) {
					loadResources(dataDatabase.queryWithArgs("SELECT localizable_res FROM languages WHERE suffix = ?", new String[]{setName.toLowerCase()}));
				}
			}

			nameReader.close();

			if(this.dataDatabase.tableExistsInMain("modes")) {
				nameReader = dataDatabase.query("SELECT services FROM modes WHERE id = 1");

				if(nameReader.moveToNext()) {
					this.servicesMode = nameReader.getIntOrDefault("services", servicesMode);
				}

				nameReader.close();
			}

			dataDatabase.closeConnection();
		}
	}

	//Libera la capa de mapa
	private TextureAtlas releaseLayer(TextureAtlas overlay) {
		// Always returns null, so callers can release and clear a field in one assignment.
		if(overlay != null) {
			overlay.release();
		}
		return null;
	}

	/**
	 * Carga una capa y si no es valida la reescribe.
	 * @param file		Archivo de la capa
	 * @param sql		Consulta de los datos
	 * @param task		Tarea que permite cancelar la escritura o null
	 * @return La capa cargada o *null* si no es valida 
	 */
	private TextureAtlas loadLayer(File file, String sql, AsyncTask task) {
		TextureAtlas result = new TextureAtlas(file);

		//Capa no valida
		if(!result.readRegions()) {

			if(!writeLayer(file, this.dataDatabase.query(sql), this.guideId, task)) {
				//No se pudo escribir la capa
				this.dataDatabase.closeConnection();
				return null;
			}
			else {
				result.readRegions();
			}
		}
		
		//Asignar el gestor de bitmaps de JGUtilManager
		result.setBitmapFilter(BitmapManager.getInstance());

		return result;
	}

	public static String getBaseName(int guideId) {	
		JGDatabase openDb = JGDatabaseManager.getInstance().getDatabase(0);
		boolean opened = openDb.open();
		String result = null;

		if(opened) {
			CursorReader reader = openDb.query(MapGuide.buildBaseQuery(guideId));

			if(reader.moveToNext()) {
				result = reader.getStringAt(0); 
			}

			reader.close();

			openDb.closeConnection();
		}

		return result;
	}

	/**
	 * Desplaza verticalmente una región del atlas.
	 * @param layer Región a desplazar
	 * @param yShift Desplazamiento vertical.
	 */
	private void translateLayer(Texture layer, int yShift) {
		if(layer != null) layer.setOffset(0, yShift, 0, -yShift);
	}


	public static void loadIconSets(JGDatabase database, int guideId) {
		if(!database.tableExistsInMain("iconos")) return;

		//Capa de símbolos con información de guía
		writeLayer(database.fileInResourceFolder("poimap"), 
				database.query("SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM pois ) ORDER BY id"), 
				guideId, null);

		if(database.tableExistsInMain("obj_carto")) {
			//Capa del mapa
			writeLayer(database.fileInResourceFolder("cartomap"), 
					database.query("SELECT * FROM iconos WHERE id IN ( SELECT DISTINCT icono FROM obj_carto ) ORDER BY id"), 
					guideId, null);
		}

		//Panograma
		writeLayer(database.fileInResourceFolder("panomap"), 
				database.query("SELECT * FROM iconos where gl = 1 and image_res <> 0  order by height DESC, id"), 
				guideId, null);
	}

	private void loadSymbols(CursorReader objects) {
		// The item scale is referenceScale/pixelScale, e.g. 2 and 3 give about 0.667. The symbol
		// layer starts hidden.
		symbolLayer = new TileOverlay(iconOverlay, zMin, zMax, objects.getCount(), MapGuide.referenceScale/MapGuide.pixelScale);
		symbolLayer.setVisible(false);

		while (objects.moveToNext()) {
			final Texture     icon  = iconOverlay.getRegion(objects.getString("icono"));
			final IntervalMarker item;

			// Objects whose icon id has no region in the atlas are dropped.
			if(icon != null) {
				// A missing or negative zoom_min becomes 0, and a missing or negative zoom_max
				// becomes 28.
				float displayMin = objects.getFloatOrDefault("zoom_min", -1);  //Zoom ideal de visualizacion
				float displayMax = objects.getFloatOrDefault("zoom_max", -1);  //Zoom ideal de visualizacion

				if(displayMin < 0) displayMin = 0;
				if(displayMax < 0) displayMax = 28.0f;

				final String intervals = objects.getString("intervalos"); 

				// A non-empty interval string builds an interval-only marker when tipo is 0, and
				// otherwise one with an anchor point as well. An empty string gives a plain point
				// marker.
				if(intervals.length() > 0) {
					if(objects.getInt("tipo") == 0) {
						item = new IntervalMarker(intervals, displayMin, displayMax);
					}
					else {
						item = new IntervalMarker(intervals, 
								new Point(objects.getDouble("xp"), objects.getDouble("yp")), 
								displayMin, displayMax);
					}
				}
				else {
					item = new IntervalMarker(new Point(objects.getDouble("xp"), 
							objects.getDouble("yp")), 
							displayMin, displayMax);
				}

				// The ag column is in degrees, e.g. 90 becomes about 1.5708 radians.
				item.setRotation((float)(objects.getFloat("ag")*(Math.PI/180)));
				item.setIcon(icon);

				symbolLayer.addItem(item);
			}
		}

		objects.close();
	}


	/**
	 * Escribe una capa en el archivo del atlas
	 * @param textureFile	Archivo del atlas
	 * @param iconset	Consulta con los iconos de la capa
	 * @param resourceNameId	Identificador de la guia en la base de datos
	 * @param task	Un objeto que permite cancelar la operación o null 
	 * @return	*true* si la capa se escribió correctamente 
	 */
	static private boolean writeLayer(File textureFile, CursorReader iconset, final int resourceNameId, AsyncTask task) {
		JGDatabase dataDatabase = iconset.getDatabase(); 
		AtlasWriter writer      = new AtlasWriter(textureFile, AppSettings.imageWidth, AppSettings.imageHeight);
		
		//Asignar el gestor de bitmaps de JGUtilManager
		writer.setBitmapFilter(BitmapManager.getInstance());

		while(iconset.moveToNext()) {
		  	final ImageResource imageRef = new ImageResource(new ResourceKey(iconset.getLong("image_res"), resourceNameId, 0), false);

		  	imageRef.loadInto(dataDatabase, 2);

			if(imageRef.getBitmap() != null) {
				// Images at or below the reference scale are stored as they are. Larger ones are
				// shrunk by referenceScale/scale, e.g. reference 2 and image scale 3 give a factor
				// of about 0.667. They are then recorded at the reference scale.
				if(imageRef.getScale() <= referenceScale) { 
					Texture textureDef = new Texture(iconset.getString("id"), iconset.getFloat("offsetX"), iconset.getFloat("offsetY"), iconset.getInt("rotate"), imageRef.getScale());
					writer.add(textureDef, imageRef.getBitmap().getBitmap());
				}
				else { //Reducir la imagen a la escala de referencia
					Texture textureDef = new Texture(iconset.getString("id"), iconset.getFloat("offsetX"), iconset.getFloat("offsetY"), iconset.getInt("rotate"), MapGuide.referenceScale);
					writer.add(textureDef, imageRef.getBitmap().getBitmap(), referenceScale/imageRef.getScale());		  			 
				}
			}

			//Liberar en cuanto se coloca en el atlas
			imageRef.release(3);


			// On cancellation the cursor is closed and false is returned without calling write.
			if(task != null && task.isCancelled()) {
				iconset.close();
				return false;
			}
		}
		iconset.close();

		return writer.write();
	}


	private void loadAccesses(CursorReader reader) {	
		SearchEntry item;

		accesses = new SparseArray<SearchEntry>(reader.getCount());
		while(reader.moveToNext()) {
			//Filtrar por paquete
			if(languageFilter.isAllowed(reader.getString("id"), 12)) {
				item = new SearchEntry(reader, pois, guideId);
				// Entries are keyed by their id. A repeated id replaces the earlier entry.
				accesses.put(item.getId(), item);
			}
		}
		reader.close();
	}

	public static void releaseGuide(int guideId) {
		JGDatabaseManager.getInstance().releaseDatabase(7, guideId);
	}

	private void loadMapRef(CursorReader reader) {
		// Only the first row is used.
		if(reader.moveToNext()) {
			mapReference = new RouteEntry(reader, guideId);
		}

		reader.close();
	}

	public static JGDatabase openGuideDatabase(int guideId)
	{
		String baseName = getBaseName(guideId);

		if(baseName == null) return null;

		return JGDatabaseManager.getInstance().openDatabase(7, guideId, JGDatabaseManager.getInstance().getResourcePath(7, baseName));
	}

	private void loadCombos(CursorReader reader) {
		combos = new HashMap<String, Section>();
		comboItems = new HashMap<String, LevelItem>(reader.getCount());

		ArrayList<LevelItem> items = null;
		String lastComboId = null;
		LevelItem  item;

		while(reader.moveToNext()) {
			String comboId = reader.getString("combo_id").toLowerCase();

			//Nueva lista para cada combo_id
			if((lastComboId == null) || (!lastComboId.equals(comboId))) {
				items = new ArrayList<LevelItem>();
				combos.put(comboId, new Section(comboId, items));
				lastComboId = comboId;
			}

			item = new LevelItem(reader, guideId);
			items.add(item);
			// Key is the combo id followed by the item id, e.g. combo "abc" with item 12 gives
			// "abc12".
			comboItems.put(comboId + Integer.toString(item.getId()), item);
		}

		reader.close();
	}
	
	/**
	 * Asigna a cada PDI el grupo cuyo rango contiene su clave de orden
	 * @param labelGroup	Identificador del tipo de grupo
	 */
	private void assignGroups(int labelGroup) {
		// Both lists must be sorted: POIs by this group's sort key, groups by ascending range. A
		// single forward pass then matches them. Once a key passes the end of the last range, no
		// later POI can match, so the method returns.
		if(poiGroups == null || poiGroups.size() <= 0) return;

		//Recorrer los PDI ordenados para asignar el grupo si hace falta
		ArrayList<Poi> poiList = new ArrayList<Poi>(pois.values());
		Collections.sort(poiList, new PoiComparator(this, labelGroup));

		int step = 0;
		Step currentStep = poiGroups.get(step);
		final int size = poiGroups.size();
		for(Poi poi : poiList) {
			int order = poi.getGroupSortKey(labelGroup);	 

			//Avanzar el rango y si no es posible, salir
			if(currentStep.getStart() <= order) {
				while(currentStep.getEnd() <= order) {	
					if(step+1 < size) {
						currentStep = poiGroups.get(++step);
					}
					else {
						currentStep = null;
						break;
					}
				}
			}
			if(currentStep == null) return;

			// Keys that fall in a gap between ranges, or before the first range, leave the POI
			// without a group.
			if(currentStep.contains(order)) {
				poi.setGroupStyle(currentStep, labelGroup);			    	 
			}
		}
	}

	private void loadGroups(CursorReader reader) {
		poiGroups   = new ArrayList<Step>(reader.getCount());
		boolean open = false;

		while(reader.moveToNext()) {
			Step iter = new Step(reader, guideId);

			if(open) {
				//Rango anterior abierto; cerrar
				poiGroups.get(poiGroups.size()-1).setEnd(iter.getStart());
			}
			// A row with range 0 is open-ended. Its end becomes the start of the next row, or
			// Integer.MAX_VALUE if it is the last row.
			open = iter.getRange() == 0;

			poiGroups.add(iter);
		}

		if(open) {
			//Dejar abierto el último rango
			poiGroups.get(poiGroups.size()-1).setEnd(Integer.MAX_VALUE);
		}

		reader.close();
	}

	private static String buildBaseQuery(int guideId) {
		return String.format(Locale.ENGLISH, "SELECT base FROM Guias WHERE id_guia = %d", guideId);
	}

	private void loadPois(CursorReader reader) {
		this.icons     = new HashMap<String, IconResource>();
		StringPool<String> sharedValues = new StringPool<String>();
		
		pois = new HashMap<String, Poi>(reader.getCount());
		poiLayer = new TileOverlay(poiOverlay, zMin, zMax, reader.getCount(), MapGuide.referenceScale/MapGuide.pixelScale);
		poiLayer.setVisible(true);

		while(reader.moveToNext()) {
			//Filtrar por paquete
			if(!languageFilter.isAllowed(reader.getString("id"), 2)) {
				continue;
			}
			
			Poi newPoi = new Poi(reader, guideId, poiOverlay, icons, sharedValues, languageFilter);
			pois.put(newPoi.getId(), newPoi);
			
			poiLayer.addItem(newPoi.getZoomRange());
		}
		reader.close();
	}
	
	private static String buildGuideQuery(int guideId) {
		return String.format(Locale.ENGLISH, "SELECT * FROM Guias WHERE id_guia = %d", guideId);
	}

	private void loadPaths(CursorReader reader) {

		//Si no hay recorridos no tocar más
		if(reader.getCount() == 0) {
			markerLayer = new OverlayGroup(null);
			paths = new SparseArray<Track>(0);
			defaultPathId = -1;
			reader.close();
			return;
		}

		//Al menos dos veces las celdas de 256 px que cubren la pantalla
		final int size      = Math.max(16, (BitmapManager.getInstance().getScreenWidth()/256+1)*(BitmapManager.getInstance().getScreenHeight()/256+1)*2);  
		final TextureCache cache = new TextureCache(size, 256);

		markerLayer = new OverlayGroup(cache);
		paths      = new SparseArray<Track>(reader.getCount());
		defaultPathId = -1;

		boolean hidden = false;

		while(reader.moveToNext()) {
			//Filtrar por paquete
			if(!languageFilter.isAllowed(reader.getString("id"), 10)) {
				continue;
			}

			Track nextTrack = new Track(reader, guideId);
			RouteRenderer layer = nextTrack.getMap();

			// Tracks without a renderer are skipped completely and never enter paths.
			if(layer != null) {					
				//Resolver los hitos antes de añadir el overlay
				if(nextTrack.hasPoints()) {
					nextTrack.resolvePoints(pois);
				}

				// Only the first track with a renderer is visible; every later one is disabled.
				// The first such track also becomes the default path.
				layer.setDisabled(hidden);
				layer.buildLayers(cache, zMin, zMax, MapGuide.pixelScale);
				markerLayer.addItem(layer);

				if(defaultPathId < 0) {
					defaultPathId = nextTrack.getId();
				}
				//Simplemente añadir
				paths.append(nextTrack.getId(), nextTrack);

				hidden = true; //Esconder los siguientes
			}
		}

		reader.close();
	}
	
	/**
	 * Notifica a todos los escuchadores del evento.
	 * @param mask	Máscara de capas que se utiliza para filtrar
	 */
	private void notifyListeners(int mask) {	
		for(MapEventListener listener : listeners) {
			dispatch(listener, mask);
		}
	}
	/**
	 * Añade las etiqueta específicas de guía.
	 * @param nameReader	Consulta con el recurso de textos
	 */
	private void loadResources(CursorReader nameReader) {
		if(nameReader.moveToNext()) {
			long textresid = nameReader.getLongAt(0); 

			XmlResource xmlFile = (XmlResource)CachedResource.getById(
					Long.valueOf(textresid), guideId, 6, true); 

			if(xmlFile != null) {
				if(!xmlFile.loadFromCache()) {
					xmlFile.loadInto(nameReader.getDatabase(), 2);
				}

				resourceMap = xmlFile.getItems();
				xmlFile.release(2);
			}
		}	
		nameReader.close();
	}
	
	private static String buildPoiListQuery() {
		// In the default mode, POIs whose sheet is 'vistaficha360' are left out, compared
		// case-insensitively. Both variants order by id descending.
		if(AppSettings.useCacheB) {
			return "SELECT * FROM pois ORDER BY id DESC";
		}
		return "SELECT * FROM pois WHERE NOT id IN " +
			"(SELECT pois.id " +
			"FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id " +
			"WHERE lower(pois_fichas.ficha) = 'vistaficha360') " +
			"ORDER BY pois.id DESC";
	}

	private void loadPoiData() {
		CursorReader reader;

		// The detailed query is used only when pois_fichas has an imageCount column. Otherwise
		// only the screen type is set.
		if(dataDatabase.hasColumn("pois_fichas", "imageCount")) {
			reader = dataDatabase.query(MapGuide.buildPoiQuery());
			loadPoiDetails(reader);
		}
		else {
			reader = dataDatabase.query("SELECT pois.id, pois.ficha AS fichaId, pois_fichas.ficha FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id");
			loadPoiSummaries(reader);
		}
	}
	
	private void loadIcons(CursorReader reader) {
		IconResource icon;

		while(reader.moveToNext()) {
			// Only ids already present in icons are loaded, so this must run after loadPois has
			// created the map.
			icon = icons.get(reader.getStringAt(0));

			if(icon != null) {
				icon.loadInto(reader, 1);
			}
		}
		reader.close();
	}

	private void loadPoiDetails(CursorReader reader) {
		Poi poi;

		while(reader.moveToNext()) {

			poi = pois.get(reader.getStringAt(0));

			if(poi != null) {
				//Ignorar metadatos de las entradas según el idioma
				if(languageFilter.isAllowed(reader.getStringAt(1), 3)) {
					// A POI whose flags are already 255 keeps them. Entries rejected by the
					// language filter are disabled with -1.
					if(poi.getFichaFlags() != 255) {
						poi.setFichaFlags(PoiRecord.screenTypeForCard(reader.getStringAt(2)));
					}
					poi.setRefCount(reader.getIntAt(3));
					poi.setArCount(reader.getIntAt(4));
					// Column 5 is the audio resource column named in buildPoiQuery. Any non-zero
					// value counts as 1.
					poi.setDespCount(reader.getLongAt(5) != 0 ? 1 : 0);
				}
				else {
					//Desactivar
					poi.setFichaFlags(-1);
				}
			}
		}

		reader.close();
	}
	
	private void loadPoiSummaries(CursorReader reader) {
		Poi poi; 

		while(reader.moveToNext()) {

			poi = pois.get(reader.getStringAt(0));

			if(poi != null) {
				//Ignorar metadatos de las entradas según el idioma
				if(languageFilter.isAllowed(reader.getStringAt(1), 3)) {
					poi.setFichaFlags(PoiRecord.screenTypeForCard(reader.getStringAt(2)));
				}
			}
		}

		reader.close();
	}

	private void applyCombos() {
		if(comboItems.size() > 0) {
			for(Poi poi : pois.values()) {
				poi.resolveGroups(comboItems);
			}
		}
	}

	/**
	 * @return	Texto para leer las propiedades de los PDI
	 */
	private static String buildPoiQuery()
	{
		return "SELECT pois.id, pois.ficha AS fichaId, pois_fichas.ficha, pois_fichas.imageCount," +
		    	"pois_fichas.panoCount, pois_fichas." + JGTextManager.getInstance().getResourceKey("audio") +
		    	" FROM pois INNER JOIN pois_fichas on pois.ficha = pois_fichas.id";

	}
	
	public Section getCombo(String nameId) {
		return combos != null ? combos.get(nameId.toLowerCase()) : null;
	}

	
	public List<Poi> getPois(Poi.PoiFilter filter) {
		return filter == null ? new ArrayList<Poi>(pois.values()) : filter.filter(pois.values());
	}

	/**
	 * Añade un receptor del evento, y lo notifica del estado actual para aplicar un comportamiento
	 * coherente a las solicitudes de carga que se hayan realizado previamente.
	 * @param listener	Objeto que recibe la notificación
	 */
	public void addListener(MapEventListener listener) {
		if(listener != null) {
			listeners.add(listener);
			// Passing 255 replays every layer loaded so far. A listener added mid-load or
			// afterwards gets the same callbacks as one added before startLoad.
			dispatch(listener, 255);
		}
	}

	public void setPoiVisibility(boolean on) {
		for(Poi poi : pois.values()) {
			poi.getZoomRange().setSelected(on);
		}
	}

	/**
	 * @return	Referencia de la base de datos usada para la carga de cartografía
	 */
	public JGDatabase getDatabase() {
		return mapDatabase;
	}
	
	public Poi getPoi(String poiId) {
		return pois != null ? pois.get(poiId) : null;
	}
	
	public boolean hasService(int type) {
		// All bits of type must be set, e.g. a mode of 6 matches type 2 but not type 3.
		return (servicesMode & type) == type;
	}

	/**
	 * @return the visibleAreas
	 */
	public ArrayList<MapLayer> getVisibleAreas() {
		return visibleAreas;
	}

	public RouteEntry getMapReference() {
		return mapReference;
	}

	public int getGuideId() {
		return guideId;
	}

	public ArrayList<SearchEntry> getAccesses() {
		return Utils.toList(accesses);
	}

	public ArrayList<MapLayer> getAreas() {
		return areas;
	}
	
	public ParamMap getExtraLayer(){
		return extraLayer;
	}
	
	public Point getOrigin() {
		return origin;
	}
	
	public double getZOrigin() {
		return zOrigin;
	}

	public TextureAtlas getPanoramaLayer() {
		return panoramaLayer;
	}
	
	/**
	 * @return el filtro de paquete
	 */
	public PackageRegistry getLanguageFilter() {
		return languageFilter;
	}

	public Track getDefaultPath()
	{
		return paths.get(defaultPathId);
	}

	public HashMap<String, String> getResources() {
		return resourceMap;
	}

	public double getZMax() {
		return zMax;
	}

	public double getZMin() {
		return zMin;
	}
	
	public boolean hasAccesses() {
		return accesses != null && accesses.size() > 0;
	}

	public void startLoad() {
		// A load is started only when none is running and the full-load bit is not set.
		if(loadTask == null && (loadedFlags & 1) == 0) {	
			loadTask = new GuideLoadTask();
			loadTask.execute(this);
		}
	}

	public void loadPanorama() {
		// Bit 32 is set only after the atlas loads, so a failed attempt is retried on the next
		// call.
		if((loadedFlags & 32) != 0) {//Ya cargado
			return;
		}
		
		if(dataDatabase == null || !dataDatabase.open()) {
			return;
		}

		//Colocar el panograma en otra imagen
		String panoSql = "SELECT * FROM iconos where gl = 1 and image_res <> 0  order by height DESC, id";
		panoramaLayer = loadLayer(dataDatabase.fileInResourceFolder("panomap"), panoSql, null);

		dataDatabase.closeConnection();

		// Shifts the named regions by one unit down or up. Each pair of offsets adds up to zero.
		if(panoramaLayer != null) {
			translateLayer(panoramaLayer.getRegion("ra_final_selec"),  1);
			translateLayer(panoramaLayer.getRegion("ra_final"),        1);
			translateLayer(panoramaLayer.getRegion("ra_base_textos"), -1);
			translateLayer(panoramaLayer.getRegion("ra_base_textos_selec"), -1);
			
			loadedFlags |= 32;
			notifyListeners(32);
		}	
	}

	public void close() {
		// cancel(false) does not interrupt doInBackground, which stops at its next isCancelled
		// check. When cancel succeeds, onCancelled clears loadTask and calls close again, so
		// resources are freed only after the background work has stopped.
		if(loadTask != null && loadTask.cancel(false)) {
			//La tarea cancelada llama al cierre
			return;
		}

		// Icon bitmaps, POIs, accesses and group and combo images are released before their maps
		// are cleared. Cached resources for this guide are evicted last.
		if(icons != null) { //Necesitamos liberar los bitmaps 
			for(IconResource icon : icons.values()) {
				icon.release(1);
			}
			icons = null; //Ayudar al GC
		}
		
		//Evitar fugas de memoria invalidando los objetos
		if(pois != null) {
			for(Poi poi : pois.values()) {
				poi.release();
			}
			pois = null;
		}
		
		if(accesses != null) {
			int size = accesses.size();
			
			for(int i = 0; i < size; i++) {
				accesses.valueAt(i).dispose();
			}
			accesses = null;
		}
		
		if(poiGroups != null) {
			for(Step iter : poiGroups) {
				iter.releaseImage();
			}

			poiGroups = null;
		}
		if(comboItems != null) {
			for(LevelItem iter : comboItems.values()) {
				iter.releaseImage();
			}
			comboItems = null;
			combos     = null;
		}
		
		resourceMap = null;
		iconOverlay = releaseLayer(iconOverlay);
		poiOverlay  = releaseLayer(poiOverlay);
		panoramaLayer = releaseLayer(panoramaLayer);

		//Liberar la base de datos
		JGDatabaseManager manager = JGDatabaseManager.getInstance();

		manager.releaseDatabase(7, guideId);
		//Cerrar la base de datos del otro mapa
		if(mapType == 1) {
			if(mapId >= 0) {
				manager.releaseDatabase(8, mapId);
			}
		}

		languageFilter = null;

		//Liberar la base de datos
		dataDatabase = null;
		mapDatabase  = null;

		//Liberar objetos en la cache
		CachedResource.invalidateCached(guideId);
	}
	
	/**
	 * Restablece la visibilidad de los PDI según su estado oculto
	 */
	public void refreshVisibility() {
		for(Poi poi : pois.values()) {
			poi.getZoomRange().setSelected(poi.isHidden());
		}
		
	}

	/**
	 * Masks against loadedFlags first, so a listener only hears about layers that are already
	 * loaded. Events always go out in this fixed order, with the full-load event (bit 1) last.
	 */
	private void dispatch(MapEventListener listener, int mask) {
		mask &= loadedFlags;

		//Despachar en el orden de capas
		if((mask & 2) != 0) {
			listener.onShapeAdded(this, poiLayer);
		}
		
		if((mask & 16) != 0) {
			listener.onOpened(this);
		}
		if((mask & 8) != 0) {
			listener.onMarkerAdded(this, markerLayer);
		}
		if((mask & 4) != 0) {
			listener.onSymbolLayerAdded(this, symbolLayer);
		}
		if((mask & 32) != 0) {  
			listener.onOverlayAdded(this, panoramaLayer);
		}
		if((mask & 64) != 0) {
			listener.onRouteAdded(this, mapReference);
		}
		if((mask & 128) != 0) {
			listener.onLabelAdded(this, extraLayer);
		}

		//Notificar si ya se ha cargado todo
		if((mask & 1) != 0) {
			listener.onClosed(this);
		}
	}

}
