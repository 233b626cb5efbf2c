/*
 * Holds the plain data records passed between the store clients, the lists and the reader, most of
 * them Parcelable. Each Parcel constructor reads fields in exactly the order its writeToParcel
 * writes them, and the subclasses call the superclass first on both sides, so a field added to one
 * side must be added at the same place on the other. MParcelRecord and its subclasses read and
 * write nothing, so they cross a Parcel empty.
 */
package com.fenneLin.bookstore;

import java.util.ArrayList;
import java.util.List;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The book store's data classes: a book's summary and detail, categories, the operator store's
 * chapter list, and the smaller store records that only travel in Parcels.
 */
public class BookMeta {

	/** A book as lists and the bookshelf show it. */
	public static class MBookSimpleInfo implements Parcelable {
		public static final Parcelable.Creator<MBookSimpleInfo> CREATOR = new BookSimpleInfoCreator();
		public long id;
		/**
		 * The reader sets this to the store's bid before saving the shelf record, separately from
		 * id.
		 */
		public long bookId;
		public int bookstoreType;
		public int chapterCount;
		public int sortKey;
		public long clickCount;
		public String name;
		public String author;
		public String category;
		public String status;
		public String wordCount;
		public String intro;
		public String subTitle;
		public String smallCover;
		public String bigCover;

		public MBookSimpleInfo() {
		}

		/**
		 * Must mirror writeToParcel field for field: longs, ints and then the nine strings in the
		 * same order, or every later field shifts.
		 */
		public MBookSimpleInfo(Parcel in) {
			id = in.readLong();
			bookId = in.readLong();
			bookstoreType = in.readInt();
			chapterCount = in.readInt();
			sortKey = in.readInt();
			clickCount = in.readLong();
			name = in.readString();
			author = in.readString();
			category = in.readString();
			status = in.readString();
			wordCount = in.readString();
			intro = in.readString();
			subTitle = in.readString();
			smallCover = in.readString();
			bigCover = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeLong(id);
			out.writeLong(bookId);
			out.writeInt(bookstoreType);
			out.writeInt(chapterCount);
			out.writeInt(sortKey);
			out.writeLong(clickCount);
			out.writeString(name);
			out.writeString(author);
			out.writeString(category);
			out.writeString(status);
			out.writeString(wordCount);
			out.writeString(intro);
			out.writeString(subTitle);
			out.writeString(smallCover);
			out.writeString(bigCover);
		}
	}

	/** Readers of the same book, the author's other books and the albums that hold it. */
	public static class MBookStats {
		public int sameReader;
		public int authorCount;
		public int albumCount;
	}

	/**
	 * A book of the own store in full: its detail page, a row of its related-book sections
	 * (view type 0 header, 1 item) or a page of its chapter list (contents).
	 */
	public static class MYdxBookDetailInfo extends MBookSimpleInfo {
		public static final Parcelable.Creator<MYdxBookDetailInfo> CREATOR = new YdxBookDetailInfoCreator();
		public String provider;
		public String encryptKey;
		public String extraText;
		public String lastChapterUpdateTime;
		public String fileFormat;
		public String price;
		public String orderUrl;
		public String bookUrl;
		public long chartId;
		/**
		 * sections and contents are not written to the Parcel, so an instance read from one has
		 * both null.
		 */
		public List<MYdxBookDetailInfo> sections;
		/**
		 * Created with the object, so the Parcel constructor can fill its three counts directly.
		 */
		public MBookStats stats = new MBookStats();
		public List<ChapterInfo> contents;
		/**
		 * Defaults to 1, so a detail built without setViewType counts as an item row.
		 */
		public int viewType = 1;
		public boolean clickable = true;

		public MYdxBookDetailInfo() {
		}

		public MYdxBookDetailInfo(Parcel in) {
			// The base fields come first, matching super.writeToParcel at the start of
			// writeToParcel.
			super(in);
			provider = in.readString();
			encryptKey = in.readString();
			extraText = in.readString();
			lastChapterUpdateTime = in.readString();
			fileFormat = in.readString();
			price = in.readString();
			orderUrl = in.readString();
			bookUrl = in.readString();
			chartId = in.readLong();
			stats.sameReader = in.readInt();
			stats.authorCount = in.readInt();
			stats.albumCount = in.readInt();
			viewType = in.readInt();
			// clickable travels as an int; any nonzero value reads back as true.
			clickable = in.readInt() != 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(provider);
			out.writeString(encryptKey);
			out.writeString(extraText);
			out.writeString(lastChapterUpdateTime);
			out.writeString(fileFormat);
			out.writeString(price);
			out.writeString(orderUrl);
			out.writeString(bookUrl);
			out.writeLong(chartId);
			out.writeInt(stats.sameReader);
			out.writeInt(stats.authorCount);
			out.writeInt(stats.albumCount);
			out.writeInt(viewType);
			out.writeInt(clickable ? 1 : 0);
		}

		public void setViewType(int viewType) {
			this.viewType = viewType;
		}

		public void setClickable(boolean clickable) {
			this.clickable = clickable;
		}
	}

	/** A book of a store style list. */
	public static class MBookStoreStyle extends MBookSimpleInfo {
	}

	/** A category with its sub-categories. */
	public static class MCategoryInfo implements Parcelable {
		public static final Parcelable.Creator<MCategoryInfo> CREATOR = new CategoryInfoCreator();
		public int id;
		public String name;
		public int type;
		public List<MCategoryInfo> subItems;

		public MCategoryInfo() {
		}

		public MCategoryInfo(Parcel in) {
			id = in.readInt();
			name = in.readString();
			type = in.readInt();
			// Sub-categories are read with this same CREATOR, so the tree nests to any depth; a
			// null list written by writeTypedList reads back as null.
			subItems = in.createTypedArrayList(CREATOR);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(id);
			out.writeString(name);
			out.writeInt(type);
			// Writes the sub-categories recursively through their own writeToParcel.
			out.writeTypedList(subItems);
		}
	}

	/** The operator store's chapter list page. */
	public static class MCmccBookDetailInfo {
		/**
		 * Starts empty and is filled by BookStoreClient.parseChapters from one catalog page.
		 */
		public List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();
	}

	/** Store records that only pass through Parcels; they carry nothing that this SDK reads. */
	public static class MParcelRecord implements Parcelable {
		/**
		 * Consumes no bytes, matching the empty writeToParcel, so the subclasses carry no data
		 * through a Parcel.
		 */
		public MParcelRecord(Parcel in) {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
		}
	}

	public static class MCategoryFilter extends MParcelRecord {
		public static final Parcelable.Creator<MCategoryFilter> CREATOR = new CategoryFilterCreator();

		public MCategoryFilter(Parcel in) {
			super(in);
		}
	}

	public static class MCategoryFilterValue extends MParcelRecord {
		public static final Parcelable.Creator<MCategoryFilterValue> CREATOR = new CategoryFilterValueCreator();

		public MCategoryFilterValue(Parcel in) {
			super(in);
		}
	}

	public static class MCnetBookColumn extends MParcelRecord {
		public static final Parcelable.Creator<MCnetBookColumn> CREATOR = new CnetBookColumnCreator();

		public MCnetBookColumn(Parcel in) {
			super(in);
		}
	}

	public static class MCnetBookSummary extends MParcelRecord {
		public static final Parcelable.Creator<MCnetBookSummary> CREATOR = new CnetBookSummaryCreator();

		public MCnetBookSummary(Parcel in) {
			super(in);
		}
	}

	public static class MOnlineBookDetailInfo extends MParcelRecord {
		public static final Parcelable.Creator<MOnlineBookDetailInfo> CREATOR = new OnlineBookDetailInfoCreator();

		public MOnlineBookDetailInfo(Parcel in) {
			super(in);
		}
	}

	public static class MRankingInfo extends MParcelRecord {
		public static final Parcelable.Creator<MRankingInfo> CREATOR = new RankingInfoCreator();

		public MRankingInfo(Parcel in) {
			super(in);
		}
	}
}
