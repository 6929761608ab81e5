/*
 * Callback that receives the position of a clicked item so its owner can react.
 */
package com.renreria.shsl;

interface OnRecyclerItemClickListener {
    void onRecyclerItemClicked(int position);
}
