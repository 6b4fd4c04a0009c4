/*
 * Shows two lists of SecureFile as one flat list, with a section header before each list that is
 * not empty: personal documents first, then secure documents. The constructor sorts both lists in
 * place and stores them. A small set of private position helpers decides which rows are headers
 * and which list index a row maps to. getItem, getItemId, getItemViewType, isEnabled and getView
 * all rely on those helpers. Header rows are disabled and have no item object, while each document
 * row uses its file index as a stable id.
 */
package com.seltalia.patientreach.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.model.SecureFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SecureDocumentsAdapter extends BaseAdapter {
	
	private List<SecureFile> personalDocuments;
	private List<SecureFile> secureDocuments;
	
	private static final int SECTION_VIEW_TYPE = 0;
	private static final int DOCUMENT_VIEW_TYPE = 1;
	
	/**
	 * Fixed ids that getItemId returns for header rows: -1 for the personal header and -2 for the
	 * secure header.
	 */
	private static final int PERSONAL_DOCUMENT_ITEM_ID = -1;
	private static final int GLOBAL_DOCUMENT_ITEM_ID = -2;

	public SecureDocumentsAdapter(List<SecureFile> secureDocuments, List<SecureFile> personalDocuments) {
		// A null list becomes an empty list, so the size checks in the position helpers never see
		// null.
		if (secureDocuments == null) {
			secureDocuments = new ArrayList<SecureFile>();
		}
		if (personalDocuments == null) {
			personalDocuments = new ArrayList<SecureFile>();
		}
		
		// Sorts by title, ignoring case, and breaks ties by file name, which is case-sensitive;
		// for example, "lab" and "Lab" tie on title, so their file names decide the order.
		Comparator<SecureFile> comparator = new Comparator<SecureFile>() {
			public int compare(SecureFile first, SecureFile second) {
				int comparison = first.getTitle().compareToIgnoreCase(second.getTitle());
				
				if (comparison == 0) {
					comparison = first.getFileName().compareTo(second.getFileName());
				}
				return comparison;
			};
		};
		
		// Collections.sort reorders the given lists in place, so a caller's non-null list is left
		// in this order.
		Collections.sort(secureDocuments, comparator);
		Collections.sort(personalDocuments, comparator);
		
		// The setters store these same list objects; the adapter makes no copies.
		setSecureDocuments(secureDocuments);
		setPersonalDocuments(personalDocuments);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		int count = 0;
		
		// Each non-empty list adds its size plus one header row; for example, 3 personal and 2
		// secure documents give 4 + 3 = 7 rows, and two empty lists give 0.
		if (secureDocuments.size() > 0) {
			count += secureDocuments.size() + 1;
		}
		
		if (personalDocuments.size() > 0) {
			count += personalDocuments.size() + 1;
		}
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		Object result = null;
		// With personal documents present, positions 1..n map to personal index position - 1.
		if (!positionIsSectionHeader(position)) {
			if (positionIsInPersonalDocuments(position)) {
				result = personalDocuments.get(indexForPersonalDocumentsPosition(position));
			} else {
				result = secureDocuments.get(indexForSecureDocumentsPosition(position));
			}
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		
		long result;
		
		if (positionIsSectionHeader(position)) {
			
			// Position 0 is the personal header only when personal documents exist; otherwise the
			// secure header sits at position 0.
			if (position == 0 && personalDocuments.size() != 0) {
				result = PERSONAL_DOCUMENT_ITEM_ID;				
			} else {
				result = GLOBAL_DOCUMENT_ITEM_ID;
			}
			
		} else {
			// hasStableIds returning true relies on this file index staying attached to the same
			// file.
			SecureFile file = (SecureFile)getItem(position);
			
			result = file.getSecureFileIdx();			
		}
		
		return result;
	}

	@Override
	public int getItemViewType(int position) {
		int result = DOCUMENT_VIEW_TYPE;
		
		if (positionIsSectionHeader(position)) {
			result = SECTION_VIEW_TYPE;
		}
		
		return result;
	}
	
	public List<SecureFile> getPersonalDocuments() {
		return personalDocuments;
	}
	
	public List<SecureFile> getSecureDocuments() {
		return secureDocuments;
	}
	
	/*
	 * The data we are mapping to looks like this:
	 * -----------------------------
	 * | Section Title 1           |
	 * | Document 1                |
	 * | Document 2                |
	 * | Document ...              |
	 * | Document n                |
	 * | Section Title 2           |
	 * | Document 1                |
	 * | Document 2                |
	 * | Document ...              |
	 * | Document N                |
	 * -----------------------------
	 * 
	 * So what we need to do here is switch by position as follows:
	 * case 0: return section title 1
	 * case 1 - N: return the documents
	 * case N + 1: return section title 2
	 * case N + 1 + 1 - M return section documents
	 *      .
	 *      .
	 *      .
	 * 
	 */

	@Override
	public View getView(int position, View reuse, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getViewTypeCount is 2, so a recycled view always matches the layout for this row's type.
		if (getItemViewType(position) == SECTION_VIEW_TYPE) {
			if (reuse == null) {
				reuse = inflater.inflate(R.layout.secure_documents_section_header, parent, false);
			}
			
			TextView textView = (TextView)reuse.findViewById(R.id.section_header);
			// A header inside the personal range gets the personal title: with personal documents,
			// position 0 satisfies position <= size, and the second header at size + 1 falls
			// outside that range. Without personal documents, every header gets the secure title.
			textView.setText(positionIsInPersonalDocuments(position) ? parent.getContext().getResources().
					getString(R.string.personal_documents_section_title) : parent.getContext().getResources().
							getString(R.string.secure_documents_section_title));
		} else {
			if (reuse == null) {
				reuse = inflater.inflate(R.layout.secure_documents_row, parent, false);
			}
			
			final SecureFile file = (SecureFile)getItem(position);
			
			TextView titleTextView = (TextView)reuse.findViewById(R.id.secure_document_title);
			titleTextView.setText(file.getTitle());
			
			TextView textView = (TextView) reuse.findViewById(R.id.secure_document_description);
			textView.setText(file.getDescription());
			
			ImageView attachmentView = (ImageView)reuse.findViewById(R.id.thread_row_attachment);
			int size = Math.round(reuse.getResources().getDimension(R.dimen.smaller_icon_size));
			int color = reuse.getResources().getColor(R.color.SRCharcoal);
			
			// Every document row shows the same attachment icon, sized from a dimension resource
			// and tinted charcoal.
			CommonHelpers.loadSVGImage(attachmentView, "Attachment.svg", size, size, color);
		}		
		
		return reuse;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return !positionIsSectionHeader(position);
	}
	
	public void setPersonalDocuments(List<SecureFile> documents) {
		personalDocuments = documents;
	}
	
	public void setSecureDocuments(List<SecureFile> documents) {
		secureDocuments = documents;
	}
	
	private int indexForPersonalDocumentsPosition(int position) {
		return position - 1;
	}
	
	/**
	 * Skips the personal block and both headers; for example, with 3 personal documents the secure
	 * header sits at 4, and position 5 maps to 5 - 2 - 3 = 0.
	 */
	private int indexForSecureDocumentsPosition(int position) {
		int index;
		
		if (personalDocuments.size() == 0) {
			index = position - 1;
		} else {
			index = position - 2 - personalDocuments.size();
		}
		
		return index;
	}
	
	private boolean positionIsSectionHeader(int position) {
		// Headers sit at 0 and, only when personal documents exist, at personal size + 1; for
		// example, with 3 personal documents the headers are at 0 and 4.
		return position == 0 || (personalDocuments.size() != 0 && position == (personalDocuments.size() + 1));
	}
	
	private boolean positionIsInPersonalDocuments(int position) {
		// Includes position 0, so the personal header counts as part of the personal section.
		return personalDocuments.size() != 0 && position <= personalDocuments.size();
	}	
}
